package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.models.ImpactReport;

import java.util.List;
import java.util.UUID;

// A (member, change kind) counting cell; the last id names the member.
record ChangeKey(List<UUID> ids, ImpactReport.ChangeKind kind) { }
