"""The SCADAOps script worker: one CPython process per project, started by the scripts module as
``python3 -I -B -u scadaops_scripts.py`` and driven over stdin/stdout.

Frames are a 4-byte big-endian length and UTF-8 JSON (at most 4 MiB). The gateway sends hello,
load, check, invoke, reply and shutdown; the worker answers ready, loaded, checked, and during an
invoke sends call (a system service), log and snapshot frames before it ends the call with result
or error. Only the Python standard library is used.

Scripts reach the gateway through the ``system`` package, which carries the surfaces of both
dialects: the PYTHON names (system.tag.read, system.alarm.query, ...) and the IGNITION names
(system.tag.readBlocking, system.date.*, system.util.getLogger, ...), plus one module
system.<name> for each namespace a module contributes. LIBRARY scripts are importable modules
under their dotted names; IGNITION code also sees the top-level library packages and ``system``
as globals. An event script is the body of a function that runs once per event: in the PYTHON
dialect it receives ``event``, in the IGNITION dialect the parameters of its event hook.
"""

import ast
import base64
import builtins
import datetime as _dt
import decimal
import importlib
import importlib.abc
import importlib.util
import io
import json
import linecache
import math
import os
import platform
import re
import struct
import sys
import threading
import time
import traceback
import types
import warnings

PROTOCOL = "0.1"
FRAME_LIMIT = 4 * 1024 * 1024
MAX_SNAPSHOTS = 100

# The protocol keeps its own copies of fd 0 and 1; the script's stdin reads nothing and anything
# written to fd 1 lands on stderr, so no script output can break a frame.
_IN = os.fdopen(os.dup(0), "rb", buffering=0)
_OUT = os.fdopen(os.dup(1), "wb")
_NULL = os.open(os.devnull, os.O_RDONLY)
os.dup2(_NULL, 0)
os.dup2(2, 1)
sys.stdin = io.StringIO("")
_IO = threading.Lock()
_WORKER_FILE = os.path.abspath(__file__)


class ProtocolError(BaseException):
    """The gateway's stream is out of step; a script cannot catch this with except Exception."""


class ScriptError(Exception):
    """A gateway service refused or failed a call; the text starts with the failure code."""

    @property
    def code(self):
        return str(self).split(":", 1)[0]


# ---- frames ------------------------------------------------------------------------------------

def _read_exact(size):
    data = b""
    while len(data) < size:
        chunk = _IN.read(size - len(data))
        if not chunk:
            return None
        data += chunk
    return data


def read_frame():
    head = _read_exact(4)
    if head is None:
        return None
    (size,) = struct.unpack(">I", head)
    if size < 2 or size > FRAME_LIMIT:
        raise ProtocolError("frame size %d" % size)
    body = _read_exact(size)
    if body is None:
        return None
    frame = json.loads(body.decode("utf-8"))
    if not isinstance(frame, dict):
        raise ProtocolError("frame is not an object")
    return frame


def send(frame):
    data = json.dumps(frame, ensure_ascii=False, separators=(",", ":"), allow_nan=False)
    data = data.encode("utf-8")
    if len(data) > FRAME_LIMIT:
        raise ValueError("the frame is larger than 4 MiB")
    _OUT.write(struct.pack(">I", len(data)) + data)
    _OUT.flush()


def plain(value, depth=0):
    """The value as JSON-ready data: dates as ISO text, sets as lists, NaN as None."""
    if depth > 64:
        return str(value)
    if value is None or isinstance(value, (bool, int, str)):
        return value
    if isinstance(value, float):
        return value if math.isfinite(value) else None
    if isinstance(value, decimal.Decimal):
        if not value.is_finite():
            return None
        return int(value) if value == value.to_integral_value() else float(value)
    if isinstance(value, _dt.datetime):
        return _iso(value)
    if isinstance(value, (_dt.date, _dt.time)):
        return value.isoformat()
    if isinstance(value, QualifiedValue):
        return {"value": plain(value.value, depth + 1), "quality": str(value.quality),
                "timestamp": plain(value.timestamp, depth + 1)}
    if isinstance(value, QualityCode):
        return value.name
    if isinstance(value, Dataset):
        return {"columns": list(value.columns), "rows": plain(value.rows, depth + 1)}
    if isinstance(value, dict):
        return {str(k): plain(v, depth + 1) for k, v in value.items()}
    if isinstance(value, (list, tuple, set, frozenset)):
        return [plain(v, depth + 1) for v in value]
    if isinstance(value, (bytes, bytearray)):
        return base64.b64encode(bytes(value)).decode("ascii")
    return str(value)


# ---- values scripts see ------------------------------------------------------------------------

class Record(dict):
    """A dict whose keys also read as attributes, and as getX()/isX() for the Ignition names."""

    __slots__ = ()

    def __getattr__(self, name):
        if name in self:
            return self[name]
        for prefix in ("get", "is"):
            if name.startswith(prefix) and len(name) > len(prefix):
                rest = name[len(prefix):]
                key = rest[0].lower() + rest[1:]
                if key in self:
                    return lambda: self[key]
                if name == "getId" and "occurrenceId" in self:
                    return lambda: self["occurrenceId"]
        raise AttributeError(name)


def records(value):
    if isinstance(value, dict):
        return Record((k, records(v)) for k, v in value.items())
    if isinstance(value, list):
        return [records(v) for v in value]
    return value


class QualityCode(object):
    def __init__(self, name):
        self.name = str(name or "BAD")

    def isGood(self):
        return self.name.startswith("GOOD")

    def isBad(self):
        return self.name.startswith("BAD")

    def isUncertain(self):
        return self.name.startswith("UNCERTAIN")

    def getName(self):
        return self.name

    def __eq__(self, other):
        return self.name == (other.name if isinstance(other, QualityCode) else other)

    def __hash__(self):
        return hash(self.name)

    def __str__(self):
        return self.name

    __repr__ = __str__


class QualifiedValue(object):
    def __init__(self, value, quality="GOOD", timestamp=None):
        self.value = value
        self.quality = quality if isinstance(quality, QualityCode) else QualityCode(quality)
        self.timestamp = _when(timestamp) if timestamp is not None else None

    def getValue(self):
        return self.value

    def getQuality(self):
        return self.quality

    def getTimestamp(self):
        return self.timestamp

    def __repr__(self):
        return "[%r, %s, %s]" % (self.value, self.quality, self.timestamp)


class Dataset(object):
    """Columns and rows, with the reading methods of an Ignition dataset."""

    def __init__(self, columns, rows):
        self.columns = [str(c) for c in columns]
        self.rows = [list(r) for r in rows]
        for row in self.rows:
            if len(row) != len(self.columns):
                raise ValueError("each row needs %d values" % len(self.columns))

    def getColumnNames(self):
        return list(self.columns)

    def getColumnCount(self):
        return len(self.columns)

    def getRowCount(self):
        return len(self.rows)

    def getColumnName(self, index):
        return self.columns[index]

    def getColumnIndex(self, name):
        return self.columns.index(name)

    def getValueAt(self, row, column):
        return self.rows[row][column if isinstance(column, int) else self.columns.index(column)]

    rowCount = property(getRowCount)
    columnCount = property(getColumnCount)

    def __len__(self):
        return len(self.rows)

    def __iter__(self):
        return (Record(zip(self.columns, row)) for row in self.rows)

    def __getitem__(self, index):
        return Record(zip(self.columns, self.rows[index]))

    def __repr__(self):
        return "Dataset [%dR x %dC]" % (len(self.rows), len(self.columns))


# ---- the running call --------------------------------------------------------------------------

class Call(object):
    def __init__(self, call_id, unit):
        self.id = call_id
        self.unit = unit
        self.requests = 0

    @property
    def ignition(self):
        return self.unit is not None and self.unit.dialect == "IGNITION"


_CALL = None


def current():
    if _CALL is None:
        raise ScriptError("UNAVAILABLE: system calls work only while a script runs")
    return _CALL


def service(name, args):
    """One system service call: a call frame, answered by the reply of the same request id."""
    call = current()
    with _IO:
        call.requests += 1
        request = call.requests
        send({"type": "call", "callId": call.id, "requestId": request, "service": name,
              "args": plain(args)})
        while True:
            frame = read_frame()
            if frame is None or frame.get("type") == "shutdown":
                os._exit(0)
            if frame.get("type") == "reply" and frame.get("requestId") == request:
                break
            raise ProtocolError("expected a reply, got %r" % frame.get("type"))
    if frame.get("error") is not None:
        raise ScriptError(frame["error"])
    return records(frame.get("result"))


def emit_log(level, logger, message):
    if _CALL is None:
        sys.stderr.write("%s %s: %s\n" % (level, logger, message))
        return
    with _IO:
        send({"type": "log", "callId": _CALL.id, "level": level, "logger": str(logger),
              "message": str(message)})


class _Print(io.TextIOBase):
    """print() in a script becomes INFO log lines of the logger 'print'."""

    def __init__(self):
        self.pending = ""

    def writable(self):
        return True

    def write(self, text):
        self.pending += text
        while "\n" in self.pending:
            line, self.pending = self.pending.split("\n", 1)
            emit_log("INFO", "print", line)
        return len(text)

    def flush(self):
        if self.pending:
            line, self.pending = self.pending, ""
            emit_log("INFO", "print", line)


sys.stdout = _Print()


# ---- dates -------------------------------------------------------------------------------------

_ZONE = _dt.timezone.utc


def _zone(name, offset):
    try:
        import zoneinfo
        return zoneinfo.ZoneInfo(name)
    except Exception:
        return _dt.timezone(_dt.timedelta(seconds=int(offset or 0)))


def _iso(when):
    if when.tzinfo is None:
        when = when.replace(tzinfo=_ZONE)
    return when.astimezone(_dt.timezone.utc).isoformat().replace("+00:00", "Z")


_FRACTION = re.compile(r"(\.\d{1,6})\d*")


def _when(value):
    """A datetime in the gateway's zone from a datetime, ISO text or epoch milliseconds."""
    if isinstance(value, _dt.datetime):
        return value if value.tzinfo else value.replace(tzinfo=_ZONE)
    if isinstance(value, (int, float)) and not isinstance(value, bool):
        return _dt.datetime.fromtimestamp(value / 1000.0, _ZONE)
    if isinstance(value, str):
        text = _FRACTION.sub(r"\1", value.strip().replace("Z", "+00:00"), count=1)
        parsed = _dt.datetime.fromisoformat(text)
        return (parsed if parsed.tzinfo else parsed.replace(tzinfo=_ZONE)).astimezone(_ZONE)
    raise TypeError("not a date: %r" % (value,))


def _instant(value):
    return None if value is None else _iso(_when(value))


_JAVA = re.compile(r"'[^']*'|y+|M+|d+|H+|h+|m+|s+|S+|a+|E+|z+|Z+|X+|.", re.S)
_MONTHS = ["January", "February", "March", "April", "May", "June", "July", "August",
           "September", "October", "November", "December"]
_DAYS = ["Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"]


def _java_format(when, pattern):
    out = []
    for token in _JAVA.findall(pattern):
        c, n = token[0], len(token)
        if c == "'":
            out.append(token[1:-1] if n > 2 else "'")
        elif c == "y":
            out.append("%02d" % (when.year % 100) if n == 2 else "%04d" % when.year)
        elif c == "M":
            out.append(_MONTHS[when.month - 1] if n >= 4 else _MONTHS[when.month - 1][:3]
                       if n == 3 else str(when.month).zfill(n))
        elif c in "dHhms":
            number = {"d": when.day, "H": when.hour, "h": when.hour % 12 or 12,
                      "m": when.minute, "s": when.second}[c]
            out.append(str(number).zfill(n))
        elif c == "S":
            out.append(("%06d" % when.microsecond)[:n].ljust(n, "0"))
        elif c == "a":
            out.append("AM" if when.hour < 12 else "PM")
        elif c == "E":
            out.append(_DAYS[when.weekday()] if n >= 4 else _DAYS[when.weekday()][:3])
        elif c == "z":
            out.append(when.tzname() or "")
        elif c in "ZX":
            offset = when.strftime("%z")
            out.append(offset if c == "Z" or n < 3 else offset[:3] + ":" + offset[3:])
        else:
            out.append(token)
    return "".join(out)


def _java_parse(text, pattern):
    fields, regex = [], []
    for token in _JAVA.findall(pattern):
        c, n = token[0], len(token)
        if c == "'":
            regex.append(re.escape(token[1:-1] if n > 2 else "'"))
        elif c == "M" and n >= 3:
            fields.append("MMM")
            regex.append("([A-Za-z]+)")
        elif c in "yMdHhmsS":
            fields.append(c)
            regex.append(r"(\d{%d})" % n if n > 1 and c != "y" else r"(\d+)")
        elif c == "a":
            fields.append("a")
            regex.append("([AaPp][Mm])")
        elif c in "ZX":
            fields.append("Z")
            regex.append(r"(Z|[+-]\d{2}:?\d{2})")
        elif c in "Ez":
            regex.append(r"\S+")
        else:
            regex.append(re.escape(token))
    match = re.fullmatch("".join(regex), text.strip())
    if match is None:
        raise ValueError("%r does not match the pattern %r" % (text, pattern))
    got = dict(zip(fields, match.groups()))
    month = int(got["M"]) if "M" in got else 1
    if "MMM" in got:
        month = [m[:3].lower() for m in _MONTHS].index(got["MMM"][:3].lower()) + 1
    hour = int(got.get("H", got.get("h", 0)))
    if "a" in got:
        hour = hour % 12 + (12 if got["a"].lower() == "pm" else 0)
    year = int(got.get("y", 1970))
    zone = _ZONE
    if "Z" in got:
        zone = _dt.timezone.utc if got["Z"] == "Z" else _dt.datetime.strptime(
            got["Z"].replace(":", ""), "%z").tzinfo
    when = _dt.datetime(year + 2000 if year < 100 else year, month, int(got.get("d", 1)), hour,
                        int(got.get("m", 0)), int(got.get("s", 0)),
                        int(got.get("S", "0").ljust(6, "0")[:6]), zone)
    return when.astimezone(_ZONE)


def _add_months(when, months):
    when = _when(when)
    index = when.month - 1 + int(months)
    year, month = when.year + index // 12, index % 12 + 1
    days = [31, 29 if year % 4 == 0 and (year % 100 or year % 400 == 0) else 28, 31, 30, 31, 30,
            31, 31, 30, 31, 30, 31][month - 1]
    return when.replace(year=year, month=month, day=min(when.day, days))


def _between(unit):
    return lambda a, b: int((_when(b) - _when(a)).total_seconds() // unit)


def _date_module():
    def add(**unit):
        return lambda when, amount: _when(when) + _dt.timedelta(**{k: amount for k in unit})

    return {
        "now": lambda: _dt.datetime.now(_ZONE),
        "format": lambda when, pattern="yyyy-MM-dd HH:mm:ss": _java_format(_when(when), pattern),
        "parse": lambda text, pattern="yyyy-MM-dd HH:mm:ss": _java_parse(text, pattern),
        "addMillis": add(milliseconds=1), "addSeconds": add(seconds=1),
        "addMinutes": add(minutes=1), "addHours": add(hours=1), "addDays": add(days=1),
        "addWeeks": add(weeks=1), "addMonths": _add_months,
        "addYears": lambda when, years: _add_months(when, 12 * int(years)),
        "millisBetween": lambda a, b: int((_when(b) - _when(a)) / _dt.timedelta(milliseconds=1)),
        "secondsBetween": _between(1), "minutesBetween": _between(60),
        "hoursBetween": _between(3600), "daysBetween": _between(86400),
        "getYear": lambda when: _when(when).year,
        "getMonth": lambda when: _when(when).month - 1,
        "getDayOfMonth": lambda when: _when(when).day,
        "getHour24": lambda when: _when(when).hour,
        "getHour12": lambda when: _when(when).hour % 12,
        "getMinute": lambda when: _when(when).minute,
        "getSecond": lambda when: _when(when).second,
        "midnight": lambda when: _when(when).replace(hour=0, minute=0, second=0, microsecond=0),
        "fromMillis": lambda millis: _when(int(millis)),
        "toMillis": lambda when: int(_when(when).timestamp() * 1000),
        "isBefore": lambda a, b: _when(a) < _when(b),
        "isAfter": lambda a, b: _when(a) > _when(b),
        "isBetween": lambda when, start, end: _when(start) <= _when(when) <= _when(end),
    }


# ---- the system package ------------------------------------------------------------------------

def _paths(value):
    return [value] if isinstance(value, str) else [str(p) for p in value]


def _single(value, results):
    return results[0] if isinstance(value, str) else results


class Logger(object):
    def __init__(self, name):
        self.name = str(name)

    def _log(self, level, message, args):
        emit_log(level, self.name, (str(message) % args) if args else str(message))

    def trace(self, message, *args):
        self._log("DEBUG", message, args)

    def debug(self, message, *args):
        self._log("DEBUG", message, args)

    def info(self, message, *args):
        self._log("INFO", message, args)

    def warn(self, message, *args):
        self._log("WARN", message, args)

    warning = warn

    def error(self, message, *args):
        self._log("ERROR", message, args)

    tracef, debugf, infof, warnf, errorf = trace, debug, info, warn, error


# tag: PYTHON names read/write/browse, IGNITION names readBlocking/writeBlocking/...

def tag_read(paths):
    return _single(paths, service("tag.read", {"paths": _paths(paths), "ignition": current().ignition}))


def tag_write(paths, values):
    values = [values] if isinstance(paths, str) else list(values)
    return _single(paths, service("tag.write", {"paths": _paths(paths), "values": values,
                                                 "ignition": current().ignition}))


def tag_read_blocking(tagPaths, timeoutMillis=None):
    results = service("tag.read", {"paths": _paths(tagPaths), "ignition": True})
    return [QualifiedValue(r.get("value"), r.get("quality"), r.get("timestamp")) for r in results]


def tag_write_blocking(tagPaths, values, timeoutMillis=None):
    values = [values] if isinstance(tagPaths, str) else list(values)
    results = service("tag.write", {"paths": _paths(tagPaths), "values": values, "ignition": True})
    return [QualityCode("GOOD" if r.get("status") in ("CONFIRMED", "ACCEPTED") else r.get("code"))
            for r in results]


def tag_read_async(tagPaths, callback):
    callback(tag_read_blocking(tagPaths))


def tag_write_async(tagPaths, values, callback=None):
    results = tag_write_blocking(tagPaths, values)
    if callback is not None:
        callback(results)


def tag_exists(tagPath):
    return tag_read_blocking([tagPath])[0].quality != "BAD_NOT_FOUND"


class BrowseResults(list):
    def getResults(self):
        return list(self)

    def getReturnedSize(self):
        return len(self)


_TAG_TYPES = {"FOLDER": "Folder", "SIGNAL": "AtomicTag", "INSTANCE": "UdtInstance"}


def tag_browse(path="", filter=None):
    call = current()
    nodes = service("tag.browse", {"path": path or "", "ignition": call.ignition})
    if not call.ignition:
        return nodes
    out = BrowseResults()
    for node in nodes:
        entry = Record(node)
        label = node.get("provider")
        entry["fullPath"] = ("[%s]" % label if label else "") + str(node.get("path"))
        entry["tagType"] = _TAG_TYPES.get(node.get("kind"), node.get("kind"))
        entry["dataType"] = node.get("type")
        wanted = filter or {}
        if "name" in wanted and not _glob(wanted["name"]).fullmatch(str(node.get("name"))):
            continue
        if "tagType" in wanted and str(wanted["tagType"]).lower() != str(entry["tagType"]).lower():
            continue
        out.append(entry)
    return out


def _glob(pattern):
    return re.compile(".*".join(re.escape(part) for part in str(pattern).split("*")), re.I)


def db_query(query, params=None, dataset=False):
    args = {"query": query, "params": params}
    if dataset:
        args["shape"] = "dataset"
    result = service("db.query", args)
    if isinstance(result, dict) and "dataset" in result:
        return Dataset(result["dataset"]["columns"], result["dataset"]["rows"])
    return result


def db_run_named_query(*args, **kwargs):
    """runNamedQuery(path, params) or, in the Ignition gateway form, (project, path, params)."""
    args = list(args)
    if len(args) == 3 or "project" in kwargs:
        args = args[1:] if len(args) == 3 else args
        kwargs.pop("project", None)
    path = kwargs.pop("path", args[0] if args else None)
    params = kwargs.pop("parameters", kwargs.pop("params", args[1] if len(args) > 1 else None))
    return db_query(path, params, dataset=True)


def db_transaction(calls):
    return service("db.transaction", {"calls": [{"query": c.get("query"), "params": c.get("params")}
                                                for c in calls]})


def alarm_query(**filters):
    return service("alarm.query", filters)


def alarm_query_status(priority=None, state=None, path=None, source=None, displaypath=None,
                       includeShelved=False, **ignored):
    args = {"includeShelved": bool(includeShelved)}
    for key, value in (("priorities", priority), ("states", state), ("paths", path),
                       ("sources", source), ("displayPaths", displaypath)):
        if value is not None:
            args[key] = _paths(value)
    return service("alarm.query", args)


def alarm_acknowledge(alarms, notes=None, username=None, note=None):
    note = note if note is not None else notes
    if current().ignition:
        return service("alarm.acknowledge", {"ids": _paths(alarms), "note": note})
    return service("alarm.acknowledge", {"items": list(alarms), "note": note})


def _shelve_args(alarms, minutes, seconds):
    args = {"paths": _paths(alarms)} if current().ignition else {"items": list(alarms)}
    if minutes is not None:
        args["minutes"] = minutes
    if seconds is not None:
        args["seconds"] = seconds
    return args


def alarm_shelve(alarms=None, minutes=None, seconds=None, timeoutSeconds=None,
                 timeoutMinutes=None, path=None):
    return service("alarm.shelve", _shelve_args(alarms if alarms is not None else path,
                                                minutes if minutes is not None else timeoutMinutes,
                                                seconds if seconds is not None else timeoutSeconds))


def alarm_unshelve(alarms=None, path=None):
    args = _shelve_args(alarms if alarms is not None else path, None, None)
    return service("alarm.unshelve", args)


def history_query(paths, start, end, **options):
    options.update(paths=_paths(paths), start=_instant(start), end=_instant(end))
    return service("history.query", options)


def history_aggregate(paths, calculations, start, end, **options):
    options.update(paths=_paths(paths), calculations=_paths(calculations),
                   start=_instant(start), end=_instant(end))
    return service("history.aggregate", options)


def history_store(paths, values, timestamps, qualities=None, historyProvider=None):
    return service("history.store", {"paths": _paths(paths), "values": list(values),
                                     "timestamps": [_instant(t) for t in timestamps],
                                     "qualities": qualities, "historyProvider": historyProvider})


def event_log(message, level="INFO", category="event", data=None):
    return service("event.log", {"message": message, "level": level, "category": category,
                                 "data": data})


def _module(name, members, doc=""):
    module = types.ModuleType(name, doc)
    module.__dict__.update(members)
    sys.modules[name] = module
    return module


SYSTEM = _module("system", {"__path__": []}, "The gateway's services for scripts.")
_BUILT_IN = {
    "tag": {"read": tag_read, "write": tag_write, "browse": tag_browse,
            "readBlocking": tag_read_blocking, "writeBlocking": tag_write_blocking,
            "readAsync": tag_read_async, "writeAsync": tag_write_async, "exists": tag_exists},
    "model": {"instances": lambda type=None, pathPrefix=None: service(
                  "model.instances", {"type": type, "pathPrefix": pathPrefix}),
              "instance": lambda id: service("model.instance", {"id": id})},
    "db": {"query": db_query, "runNamedQuery": db_run_named_query, "transaction": db_transaction},
    "alarm": {"query": alarm_query, "queryStatus": alarm_query_status,
              "acknowledge": alarm_acknowledge, "shelve": alarm_shelve,
              "unshelve": alarm_unshelve},
    "history": {"query": history_query, "aggregate": history_aggregate, "store": history_store},
    "event": {"log": event_log},
    "util": {"getLogger": Logger,
             "getProjectName": lambda: STATE["projectName"]},
    "date": _date_module(),
    "dataset": {"Dataset": Dataset, "toDataSet": Dataset, "toPyDataSet": lambda ds: ds},
    "qualified": {"QualifiedValue": QualifiedValue, "QualityCode": QualityCode},
    "scripterror": {"ScriptError": ScriptError},
}
for _name, _members in _BUILT_IN.items():
    setattr(SYSTEM, _name, _module("system." + _name, _members))


def _extension(item):
    """system.<name> for one contributed namespace: each function calls the ext service."""
    def function(spec):
        params = [str(p) for p in spec.get("params") or []]

        def call(*args, **kwargs):
            if len(args) > len(params):
                raise TypeError("%s() takes at most %d arguments" % (spec["name"], len(params)))
            given = dict(zip(params, args))
            given.update(kwargs)
            return service("ext", {"namespace": item["name"], "function": spec["name"],
                                   "args": given})

        call.__name__ = str(spec["name"])
        call.__doc__ = spec.get("doc")
        return call

    return {str(f["name"]): function(f) for f in item.get("functions") or []}


# ---- loading -----------------------------------------------------------------------------------

EVENT_PARAMS = {
    "GATEWAY_TAG_CHANGE": ["initialChange", "newValue", "previousValue", "event", "executionCount"],
    "TAG_VALUE_CHANGED": ["tag", "tagPath", "previousValue", "currentValue", "initialChange",
                          "missedEvents"],
    "TAG_ALARM_ACTIVE": ["tag", "tagPath", "alarmName", "alarmEvent", "alarmPath", "missedEvents"],
}
EVENT_PARAMS["TAG_QUALITY_CHANGED"] = EVENT_PARAMS["TAG_VALUE_CHANGED"]
EVENT_PARAMS["TAG_ALARM_CLEARED"] = EVENT_PARAMS["TAG_ALARM_ACKED"] = EVENT_PARAMS["TAG_ALARM_ACTIVE"]
ENTRY = "__scadaops_entry__"

STATE = {"projectName": None, "units": {}, "libraries": {}, "extensions": [], "counts": {}}


class Unit(object):
    """One loaded script: its compiled code, or the error that kept it from compiling."""

    def __init__(self, item):
        self.id = str(item.get("id"))
        self.name = str(item.get("name") or self.id)
        self.kind = str(item.get("kind") or "LIBRARY")
        self.dialect = str(item.get("dialect") or "PYTHON")
        self.entry = item.get("entry")
        self.source = str(item.get("source") or "")
        self.filename = self.name
        self.params = event_params(self.kind, self.dialect, self.entry)
        linecache.cache[self.filename] = (len(self.source), None,
                                          self.source.splitlines(True), self.filename)
        self.code = compile_unit(self.source, self.filename, self.params)


def event_params(kind, dialect, entry):
    """The entry function's parameters, or None for a LIBRARY, which compiles as a module."""
    if kind == "LIBRARY":
        return None
    if dialect != "IGNITION":
        return ["event"]
    if kind == "TAG_CHANGE":
        return EVENT_PARAMS[entry or "GATEWAY_TAG_CHANGE"]
    if kind == "ALARM":
        return EVENT_PARAMS[entry or "TAG_ALARM_ACTIVE"]
    return []


def compile_unit(source, filename, params):
    """A library compiles as a module; an event script as the body of the entry function."""
    tree = ast.parse(source, filename)
    if params is not None:
        wrapper = ast.parse("def %s(%s):\n    pass\n" % (ENTRY, ", ".join(params)))
        if tree.body:
            wrapper.body[0].body = tree.body
        tree = wrapper
    return compile(tree, filename, "exec", dont_inherit=True)


def error_text(error):
    line = getattr(error, "lineno", None)
    head = "%s: %s" % (type(error).__name__, getattr(error, "msg", None) or error)
    return head + (" (line %s)" % line if line else "") + "\n" + "".join(
        traceback.format_exception_only(type(error), error))


def load(frame):
    for name, module in list(sys.modules.items()):
        if isinstance(getattr(getattr(module, "__spec__", None), "loader", None), Libraries):
            sys.modules.pop(name, None)
    for name in STATE["extensions"]:
        sys.modules.pop("system." + name, None)
        SYSTEM.__dict__.pop(name, None)
    importlib.invalidate_caches()
    global _ZONE
    _ZONE = _zone(frame.get("zone"), frame.get("zoneOffsetSeconds"))
    STATE.update(projectName=frame.get("projectName"), units={}, libraries={}, extensions=[],
                 counts={})
    errors = {}
    for item in (frame.get("libraries") or []) + (frame.get("scripts") or []):
        try:
            unit = Unit(item)
        except (SyntaxError, ValueError) as error:
            errors[str(item.get("id"))] = error_text(error)
            continue
        STATE["units"][unit.id] = unit
        if unit.kind == "LIBRARY":
            STATE["libraries"][unit.name] = unit
    for item in frame.get("namespaces") or []:
        name = str(item["name"])
        setattr(SYSTEM, name, _module("system." + name, _extension(item), item.get("doc") or ""))
        STATE["extensions"].append(name)
    return {"type": "loaded", "errors": errors}


def _package(name):
    libraries = STATE["libraries"]
    return name in libraries or any(n.startswith(name + ".") for n in libraries)


class Libraries(importlib.abc.MetaPathFinder, importlib.abc.Loader):
    """Imports LIBRARY scripts by their dotted names; every level is a package."""

    def find_spec(self, fullname, path=None, target=None):
        if not _package(fullname):
            return None
        unit = STATE["libraries"].get(fullname)
        return importlib.util.spec_from_loader(fullname, self, origin=unit.filename if unit else None,
                                               is_package=True)

    def create_module(self, spec):
        return None

    def exec_module(self, module):
        name = module.__name__

        def child(attribute):
            if _package(name + "." + attribute):
                return importlib.import_module(name + "." + attribute)
            raise AttributeError("module %r has no attribute %r" % (name, attribute))

        module.__dict__["__getattr__"] = child
        unit = STATE["libraries"].get(name)
        prepare(module.__dict__, unit.dialect if unit else "PYTHON")
        if unit is not None:
            exec(unit.code, module.__dict__)


sys.meta_path.insert(0, Libraries())


def prepare(namespace, dialect):
    namespace.setdefault("system", SYSTEM)
    if dialect == "IGNITION":
        for top in sorted({n.split(".")[0] for n in STATE["libraries"]}):
            try:
                namespace.setdefault(top, importlib.import_module(top))
            except Exception as error:
                emit_log("WARN", "system.util", "library %s did not import: %s: %s"
                         % (top, type(error).__name__, error))


# ---- checks ------------------------------------------------------------------------------------

def check(frame):
    params = event_params(frame.get("kind") or "LIBRARY", frame.get("dialect"), frame.get("entry"))
    diagnostics = []
    with warnings.catch_warnings(record=True) as caught:
        warnings.simplefilter("always")
        try:
            compile_unit(str(frame.get("source") or ""), "<check>", params)
        except SyntaxError as error:
            diagnostics.append({"line": error.lineno or 1, "column": error.offset or 1,
                                "endLine": getattr(error, "end_lineno", None),
                                "endColumn": getattr(error, "end_offset", None),
                                "severity": "error", "message": "%s: %s" % (
                                    type(error).__name__, error.msg)})
        except ValueError as error:
            diagnostics.append({"line": 1, "column": 1, "severity": "error",
                                "message": str(error)})
    for warning in caught:
        diagnostics.append({"line": warning.lineno or 1, "column": 1, "severity": "warning",
                            "message": "%s: %s" % (warning.category.__name__, warning.message)})
    return {"type": "checked", "diagnostics": diagnostics}


# ---- calls -------------------------------------------------------------------------------------

def _event_args(unit, event):
    event = records(event if isinstance(event, dict) else {})
    if unit.dialect != "IGNITION":
        return {"event": event}
    count = STATE["counts"][unit.id] = STATE["counts"].get(unit.id, 0) + 1
    initial = bool(event.get("initial"))
    tag_path = event.get("tagPath") or event.get("path") or event.get("source")
    current_value = QualifiedValue(event.get("value"), event.get("quality") or "GOOD",
                                   event.get("time"))
    previous = None if initial or event.get("previousQuality") is None else QualifiedValue(
        event.get("previousValue"), event.get("previousQuality"), event.get("previousTime"))
    tag = Record(path=tag_path, name=str(tag_path or "").rsplit("/", 1)[-1], value=current_value)
    alarm = Record(event)
    alarm.setdefault("id", event.get("occurrenceId"))
    change = Record(event, tagPath=tag_path, value=current_value, previousValue=previous)
    values = {"initialChange": initial, "newValue": current_value, "previousValue": previous,
              "event": change, "executionCount": count, "tag": tag, "tagPath": tag_path,
              "currentValue": current_value, "missedEvents": False,
              "alarmName": event.get("name"), "alarmEvent": alarm,
              "alarmPath": event.get("alarmPath") or event.get("source")}
    return {name: values[name] for name in unit.params}


def run(unit, function, args, event):
    if unit.kind == "LIBRARY":
        module = importlib.import_module(unit.name)
        target = getattr(module, str(function), None) if function else None
        if not callable(target):
            raise AttributeError("%s has no function %s" % (unit.name, function))
        if isinstance(args, list):
            return target(*args)
        return target(**records(args or {}))
    namespace = {"__name__": "__scadaops__", "__builtins__": builtins}
    prepare(namespace, unit.dialect)
    exec(unit.code, namespace)
    return namespace[ENTRY](**_event_args(unit, event))


class Breakpoints(object):
    """Sends a snapshot of the locals each time a traced line of the script is reached."""

    def __init__(self, call_id, filename, lines):
        self.call_id, self.filename, self.lines = call_id, filename, set(lines)
        self.hits, self.sent = {}, 0

    def trace(self, frame, event, arg):
        return self.line if frame.f_code.co_filename == self.filename else None

    def line(self, frame, event, arg):
        if event == "line" and frame.f_lineno in self.lines and self.sent < MAX_SNAPSHOTS:
            hit = self.hits[frame.f_lineno] = self.hits.get(frame.f_lineno, 0) + 1
            self.sent += 1
            cards = {}
            for name, value in frame.f_locals.items():
                if not name.startswith("__") and not isinstance(value, types.ModuleType):
                    try:
                        card = repr(value)
                    except Exception as failure:
                        card = "<%s>" % type(failure).__name__
                    cards[name] = card if len(card) <= 256 else card[:253] + "..."
            with _IO:
                send({"type": "snapshot", "callId": self.call_id, "line": frame.f_lineno,
                      "hit": hit, "locals": cards})
        return self.line


def failure(error, started):
    owned = {u.filename for u in STATE["units"].values()}
    stack = [f for f in traceback.extract_tb(error.__traceback__)
             if os.path.abspath(f.filename) != _WORKER_FILE and "importlib" not in f.filename]
    for f in stack:
        f.name = "<module>" if f.name == ENTRY else f.name
    frames = [{"file": f.filename, "line": f.lineno or 0,
               "function": f.name, "own": f.filename in owned}
              for f in stack]
    text = "".join(traceback.format_exception_only(type(error), error)).strip()
    lines = ["Traceback (most recent call last):\n"] if stack else []
    lines.extend(traceback.format_list(stack))
    return {"error": text.splitlines()[-1] if text else type(error).__name__,
            "traceback": "".join(lines) + text + "\n", "frames": frames,
            "durationMs": (time.perf_counter() - started) * 1000.0}


def invoke(frame):
    global _CALL
    started = time.perf_counter()
    call_id = frame.get("callId")
    unit = STATE["units"].get(str(frame.get("scriptId")))
    _CALL = Call(call_id, unit)
    tracer = None
    if unit is not None and frame.get("breakpoints"):
        tracer = Breakpoints(call_id, unit.filename, frame["breakpoints"])
        sys.settrace(tracer.trace)
    try:
        if unit is None:
            raise LookupError("the script %s is not loaded" % frame.get("scriptId"))
        result = plain(run(unit, frame.get("function"), frame.get("args"), frame.get("event")))
        answer = {"type": "result", "callId": call_id, "result": result}
    except ProtocolError:
        raise
    except BaseException as error:
        answer = dict(failure(error, started), type="error", callId=call_id)
    finally:
        sys.settrace(None)
        sys.stdout.flush()
        _CALL = None
    answer["durationMs"] = (time.perf_counter() - started) * 1000.0
    try:
        send(answer)
    except ValueError as error:
        send(dict(failure(error, started), type="error", callId=call_id))


def main():
    while True:
        frame = read_frame()
        if frame is None:
            return 0
        kind = frame.get("type")
        if kind == "hello":
            send({"type": "ready", "version": PROTOCOL, "python": platform.python_version()})
        elif kind == "load":
            send(load(frame))
        elif kind == "check":
            send(check(frame))
        elif kind == "invoke":
            invoke(frame)
        elif kind == "shutdown":
            return 0
        else:
            sys.stderr.write("unknown frame type %r\n" % kind)


if __name__ == "__main__":
    try:
        sys.exit(main())
    except ProtocolError as error:
        sys.stderr.write("protocol error: %s\n" % error)
        sys.exit(2)
