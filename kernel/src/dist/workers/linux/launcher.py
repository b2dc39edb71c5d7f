"""Launcher of the linux-python313-v1 worker profile (LinuxWorkerSandbox).

The gateway starts it as ``/usr/bin/python3.12 -I launcher.py GROUP SECCOMP ARTIFACT ENTRYPOINT
SDK PYTHON``. It moves itself into the job's cgroup GROUP (whose memory, pids and cpu limits the
gateway has set), compiles the SECCOMP filter to classic BPF and replaces itself with bwrap: no
namespaces shared with the host (no network), a read-only /usr, the worker package at /worker and
the SDK at /sdk, read-only, an empty /tmp, and PYTHON running the SDK's bootstrap.py on the
entrypoint. Standard input and output stay the WorkerProtocol channel to the gateway.
"""
import json
import os
import platform
import struct
import sys

BWRAP = "/usr/bin/bwrap"


def bpf(filter_file):
    """The filter as a classic BPF program (struct sock_filter[]) for the running machine."""
    with open(filter_file, encoding="utf-8") as source:
        spec = json.load(source)
    arch = spec["architectures"][platform.machine()]
    deny = 0x00050000 | spec["errno"]  # SECCOMP_RET_ERRNO
    allow, kill = 0x7FFF0000, 0x80000000  # SECCOMP_RET_ALLOW, SECCOMP_RET_KILL_PROCESS

    def op(code, k, jt=0, jf=0):
        return struct.pack("=HBBI", code, jt, jf, k)

    program = [
        op(0x20, 4),  # A = seccomp_data.arch
        op(0x15, arch["auditArch"], 1, 0),  # the expected architecture skips the kill
        op(0x06, kill),
        op(0x20, 0),  # A = seccomp_data.nr
    ]
    if arch["x32"]:
        program += [op(0x35, 0x40000000, 0, 1), op(0x06, deny)]  # x32 calls
    for number in sorted(arch["deny"].values()):
        program += [op(0x15, number, 0, 1), op(0x06, deny)]
    program.append(op(0x06, allow))
    return b"".join(program)


def main(argv):
    if len(argv) != 7:
        sys.exit("usage: launcher.py GROUP SECCOMP ARTIFACT ENTRYPOINT SDK PYTHON")
    group, seccomp, artifact, entrypoint, sdk, python = argv[1:]
    # Joining the group first puts bwrap and every worker process under its limits.
    with open(os.path.join(group, "cgroup.procs"), "w", encoding="ascii") as procs:
        procs.write(str(os.getpid()))
    program = bpf(seccomp)
    read, write = os.pipe()
    os.write(write, program)
    os.close(write)
    os.set_inheritable(read, True)
    os.execv(BWRAP, [
        BWRAP, "--unshare-all", "--die-with-parent", "--new-session", "--clearenv",
        "--setenv", "PATH", "/usr/bin", "--ro-bind", "/usr", "/usr",
        "--symlink", "usr/bin", "/bin", "--symlink", "usr/lib", "/lib",
        "--symlink", "usr/lib64", "/lib64", "--proc", "/proc", "--dev", "/dev",
        "--tmpfs", "/tmp", "--ro-bind", artifact, "/worker", "--ro-bind", sdk, "/sdk",
        "--chdir", "/worker", "--seccomp", str(read),
        python, "-I", "/sdk/bootstrap.py", "/worker", entrypoint])


if __name__ == "__main__":
    main(sys.argv)
