/*
 * Contract for a journal backend: flushed batches of alarm records are appended, pages are read
 * with the caller supplying the number of records still pending, and maintain performs periodic
 * upkeep.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.alarms.JournalPage;
import com.rennerio.scadaops.sdk.alarms.JournalQuery;

import java.time.Instant;
import java.util.List;

/** The attached persistence and retrieval facility for alarm records. */
interface AlarmJournal extends AutoCloseable {

  /** Appends a flushed batch. */
  void append(List<JournalRecord> records);

  /** Reads one page of the journal, given the count of records still pending. */
  JournalPage query(JournalQuery query, long pending);

  /** Periodic upkeep of the journal. */
  void maintain();

  /** The name of the backend. */
  String backend();

  /** The oldest retained moment. */
  Instant retainedFrom();

  /**
   * Redeclared without a checked exception, so closing a journal needs no catch.
   */
  @Override
  void close();
}
