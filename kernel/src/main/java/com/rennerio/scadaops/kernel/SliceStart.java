package com.rennerio.scadaops.kernel;

/** The inputs one slice needs, read in a single transaction. */
record SliceStart(long head, DurableAudit.Anchor anchor, String previous, long from, Long below) {}
