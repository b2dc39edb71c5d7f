"""The worker side of WorkerProtocol (the gateway's WorkerProtocol.java).

Each message is a frame: a 4-byte big-endian length, then that many bytes of UTF-8 JSON, at most
1 MiB. The gateway writes one request {protocol: 1, operationId, packageDigest, input} and closes
the worker's input; the worker answers one frame, {ok: true, result: {...}} or
{ok: false, code: "<Failure code>"}.
"""
import json
import struct
import sys
import traceback

PROTOCOL = 1
LIMIT = 1 << 20


class Failure(Exception):
    """Raised by a handler to answer a gateway Failure code, e.g. Failure("INVALID_CONFIGURATION")."""

    def __init__(self, code, message=""):
        super().__init__(message or code)
        self.code = code


class Context:
    """What the gateway says about the job besides its input."""

    def __init__(self, request):
        self.operation_id = request["operationId"]
        self.package_digest = request["packageDigest"]


def read_frame(stream):
    header = stream.read(4)
    if len(header) != 4:
        raise EOFError("no request frame")
    (length,) = struct.unpack(">I", header)
    if length < 2 or length > LIMIT:
        raise ValueError("invalid frame length")
    body = stream.read(length)
    if len(body) != length:
        raise EOFError("truncated request frame")
    return json.loads(body.decode("utf-8"))


def write_frame(stream, message):
    body = json.dumps(message, separators=(",", ":"), ensure_ascii=False).encode("utf-8")
    if len(body) > LIMIT:
        raise ValueError("reply exceeds 1 MiB")
    stream.write(struct.pack(">I", len(body)) + body)
    stream.flush()


def serve(handler, stdin=None, stdout=None):
    """Reads the request, runs handler(input, context) and writes its result or failure code."""
    stdin = stdin or sys.stdin.buffer
    stdout = stdout or sys.stdout.buffer
    request = read_frame(stdin)
    # Printing in the handler must not corrupt the reply frame, so it goes to standard error.
    sys.stdout = sys.stderr
    try:
        if request.get("protocol") != PROTOCOL or not isinstance(request.get("input"), dict):
            raise Failure("INVALID_CONFIGURATION", "unsupported request")
        reply = {"ok": True, "result": handler(request["input"], Context(request))}
        body = json.dumps(reply, separators=(",", ":"), ensure_ascii=False).encode("utf-8")
        if len(body) > LIMIT:
            raise Failure("CAPACITY_EXHAUSTED", "result exceeds 1 MiB")
    except Failure as failure:
        reply = {"ok": False, "code": failure.code}
    except Exception:  # the gateway sees UNAVAILABLE; the trace goes to standard error
        traceback.print_exc()
        reply = {"ok": False, "code": "UNAVAILABLE"}
    write_frame(stdout, reply)
