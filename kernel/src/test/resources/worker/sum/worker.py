"""A worker package's entrypoint: sums input.values, waiting input.sleepMs first."""
import time

import scadaops_worker


def handle(input, context):
    if not isinstance(input.get("values"), list):
        raise scadaops_worker.Failure("INVALID_CONFIGURATION")
    time.sleep(input.get("sleepMs", 0) / 1000)
    return {"sum": sum(input["values"]), "operationId": context.operation_id}
