"""Starts one worker job: ``python -I bootstrap.py PACKAGE_DIR ENTRYPOINT``.

Loads the worker package's Python entrypoint (a path inside PACKAGE_DIR, e.g. ``worker.py``) as
the module ``worker`` and serves one WorkerProtocol exchange with its ``handle(input, context)``.
"""
import importlib.util
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import scadaops_worker  # noqa: E402


def main(argv):
    if len(argv) != 3:
        sys.exit("usage: bootstrap.py PACKAGE_DIR ENTRYPOINT")
    package = os.path.abspath(argv[1])
    sys.path.insert(1, package)
    spec = importlib.util.spec_from_file_location("worker", os.path.join(package, argv[2]))
    module = importlib.util.module_from_spec(spec)
    spec.loader.exec_module(module)
    scadaops_worker.serve(module.handle)


if __name__ == "__main__":
    main(sys.argv)
