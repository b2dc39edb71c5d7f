/*
 * Stores rollouts as whole JSON documents and reads them back, through an in-process store and a
 * Postgres store that both implement Rollouts.Store. Both stores turn a Rollout into text with
 * encode and rebuild it through decodeInto, which drops a document it cannot read instead of
 * failing the whole listing. encode flattens the plan, the rollout's own state and each
 * RolloutTarget into one object. decode rebuilds the plan's target ids from the stored targets and
 * fills any missing field with a default. The Postgres store creates its table on first use and
 * trims old finished rollouts on every save.
 */
package com.rennerio.scadaops.kernel.fleet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

/**
 * Stores rollouts: what each rollout was, which targets it covers, and where each stands.
 *
 * <p>The rollout is stored <b>whole</b>, as one JSON document, rather than normalised across
 * a rollout row and one row per target. It is always read whole and never queried by target.
 */
public final class RolloutRecords
{
   private static final System.Logger LOG = System.getLogger(RolloutRecords.class.getName());

   /**
    * How many finished rollouts are kept.
    */
   public static final int KEEP = 200;

   /**
    * There are no instances; everything is reached through memory and the nested Postgres store.
    */
   private RolloutRecords()
   {
   }

   /**
    * The store used when nothing is configured to keep records: the rollouts live exactly as
    * long as the process.
    */
   public static Rollouts.Store memory()
   {
      return new Rollouts.Store() {
         // Entries are keyed by rollout id, so saving the same rollout again replaces its
         // document. Unlike the Postgres store, nothing here is ever trimmed. Each read decodes
         // the stored text again, so it returns new Rollout objects.
         private final Map<UUID, String> rows = new LinkedHashMap<>();

         @Override
         public synchronized void save(Rollout rollout)
         {
            rows.put(rollout.id(), encode(rollout).toString());
         }

         @Override
         public synchronized List<Rollout> all()
         {
            List<Rollout> out = new ArrayList<>();
            for (String body : rows.values()) {
               decodeInto(body, out);
            }
            // Sorted newest first by createdAt, the same order the Postgres listing uses.
            out.sort(Comparator.comparing(Rollout::createdAt).reversed());
            return out;
         }
      };
   }

   /**
    * A Postgres-backed store, isolated to the rollout table.
    *
    * <p>One document per rollout, upserted whole. Finished rollouts beyond the newest
    * {@link #KEEP} are deleted; a rollout that has not finished is never deleted.
    */
   public static final class Postgres implements Rollouts.Store
   {
      /**
       * The table is created by ensure. state is stored beside the body so that the trimming
       * delete can pick finished rollouts without parsing JSON. created_at is indexed because both
       * the delete and the listing order by it.
       */
      static final String TABLE =
            "CREATE TABLE IF NOT EXISTS ih_fleet_rollout ("
                  + "id uuid PRIMARY KEY,"
                  + " created_at timestamptz NOT NULL,"
                  + " state text NOT NULL,"
                  + " body text NOT NULL,"
                  + " recorded_at timestamptz NOT NULL)";
      static final String INDEX = "CREATE INDEX IF NOT EXISTS ih_fleet_rollout_created"
            + " ON ih_fleet_rollout(created_at)";

      private final DataSource source;
      /**
       * This flag is set once the table and index statements have run, so later connections skip
       * them. Two threads may both run the statements at first, which IF NOT EXISTS tolerates.
       */
      private final AtomicBoolean ensured = new AtomicBoolean();

      public Postgres(DataSource source)
      {
         this.source = Objects.requireNonNull(source);
      }

      /**
       * Each unit of work gets its own connection with auto-commit on, so the upsert and the
       * trimming delete in save commit separately. Any SQLException, including one from ensure,
       * becomes an UNAVAILABLE Failure.
       */
      private <T> T run(Work<T> work)
      {
         try (Connection c = source.getConnection()) {
            c.setAutoCommit(true);
            ensure(c);
            return work.run(c);
         } catch (SQLException ex) {
            /*
             * Only the SQL state goes into the message. The driver's message may carry
             * table and column names and the values of conflicting rows.
             */
            throw new Failure(
                  Failure.Code.UNAVAILABLE,
                  "Rollout records unavailable (SQL state " + ex.getSQLState() + ")");
         }
      }

      /**
       * ensured is set only after both statements succeed, so a failure leaves it false and the
       * next call tries again.
       */
      private void ensure(Connection c) throws SQLException
      {
         if (ensured.get()) {
            return;
         }
         try (Statement s = c.createStatement()) {
            s.execute(TABLE);
            s.execute(INDEX);
         }
         ensured.set(true);
      }

      @Override
      public void save(Rollout rollout)
      {
         // The rollout is encoded before run takes a connection, so an error while encoding never
         // holds one.
         String body = encode(rollout).toString();
         run(c -> {
            // This is an upsert by id. created_at is written only by the first insert and kept on
            // conflict, while state, body and recorded_at are replaced on every save.
            try (PreparedStatement s =
                  c.prepareStatement(
                        "INSERT INTO ih_fleet_rollout(id,created_at,state,body,recorded_at)"
                              + " VALUES (?,?,?,?,?)"
                              + " ON CONFLICT (id) DO UPDATE SET state=EXCLUDED.state,"
                              + " body=EXCLUDED.body, recorded_at=EXCLUDED.recorded_at")) {
               s.setObject(1, rollout.id());
               s.setTimestamp(2, Timestamp.from(rollout.createdAt()));
               s.setString(3, rollout.state().name());
               s.setString(4, body);
               s.setTimestamp(5, Timestamp.from(Instant.now()));
               s.executeUpdate();
            }
            // Keeps the newest KEEP finished rollouts by created_at and deletes the rest. With 205
            // finished rows, OFFSET 200 selects the 5 oldest. The quoted states must match the
            // names of RolloutState's finished values, since save stores state through name().
            // Scheduled, running and paused rows are never selected.
            try (PreparedStatement s =
                  c.prepareStatement(
                        "DELETE FROM ih_fleet_rollout WHERE id IN ("
                              + "SELECT id FROM ih_fleet_rollout"
                              + " WHERE state IN ('COMPLETED','FAILED','CANCELLED')"
                              + " ORDER BY created_at DESC OFFSET ?)")) {
               s.setInt(1, KEEP);
               s.executeUpdate();
            }
            return null;
         });
      }

      @Override
      public List<Rollout> all()
      {
         return run(c -> {
            // Rows come back newest first. decodeInto skips any row it cannot parse, so the list
            // can be shorter than the table.
            try (PreparedStatement s =
                  c.prepareStatement(
                        "SELECT body FROM ih_fleet_rollout ORDER BY created_at DESC");
                  ResultSet r = s.executeQuery()) {
               List<Rollout> out = new ArrayList<>();
               while (r.next()) {
                  decodeInto(r.getString(1), out);
               }
               return out;
            }
         });
      }

      /**
       * Lets a lambda throw SQLException so that run can translate it in one place.
       */
      private interface Work<T>
      {
         T run(Connection connection) throws SQLException;
      }
   }

   /**
    * RuntimeException is caught as well, which covers decode's own failures: an unknown state name
    * in valueOf, or malformed UUID or instant text.
    */
   static void decodeInto(String body, List<Rollout> out)
   {
      try {
         out.add(decode(WireJson.MAPPER.readTree(body)));
      } catch (IOException | RuntimeException ex) {
         // One unreadable row is skipped rather than failing the whole list
         LOG.log(System.Logger.Level.WARNING, "A kept rollout was skipped", ex);
      }
   }

   /** The whole rollout, one document. */
   public static ObjectNode encode(Rollout rollout)
   {
      RolloutPlan plan = rollout.plan();
      ObjectNode node = WireJson.object();
      // The rollout id and the project id must be non-null, because toString is called on both.
      node.put("id", rollout.id().toString());
      node.put("name", plan.name());
      node.put("projectId", plan.projectId().toString());
      node.put("version", plan.version());
      node.put("state", rollout.state().name());
      node.put("reason", rollout.reason());
      node.put("currentBatch", rollout.currentBatch());
      // The wave count is written only for readers of the document; decode never reads it back and
      // recomputes waves from the targets.
      node.put("batches", plan.batches());
      node.put("canary", plan.canary());
      node.put("batchSize", plan.batchSize());
      node.put("maxConcurrency", plan.maxConcurrency());
      node.put("healthGateSeconds", plan.healthGateSeconds());
      node.put("failureThreshold", plan.failureThreshold());
      node.put("backupFirst", plan.backupFirst());
      put(node, "startAt", plan.startAt());
      put(node, "startedAt", rollout.startedAt());
      put(node, "finishedAt", rollout.finishedAt());
      put(node, "createdAt", rollout.createdAt());
      node.put("createdBy", rollout.createdBy());
      // The operator's selectors; null when the targets were named.
      labels(node, "selector", plan.selector());
      labels(node, "canarySelector", plan.canarySelector());
      // Targets are written in rollout order. decode rebuilds targetIds from this array, so the
      // array's order becomes the plan's order.
      ArrayNode targets = node.putArray("targets");
      for (RolloutTarget target : rollout.targets()) {
         targets.add(target(target));
      }
      return node;
   }

   private static ObjectNode target(RolloutTarget target)
   {
      ObjectNode node = WireJson.object();
      node.put("targetId", target.targetId().toString());
      node.put("targetName", target.targetName());
      node.put("batch", target.batch());
      node.put("state", target.state().name());
      node.put("version", target.version());
      node.put("previousVersion", target.previousVersion());
      // A null reason is written as an empty string, so a decoded target's reason is never null.
      node.put("reason", target.reason() == null ? "" : target.reason());
      node.put("attempts", target.attempts());
      put(node, "updatedAt", target.updatedAt());
      return node;
   }

   static Rollout decode(JsonNode node)
   {
      List<UUID> ids = new ArrayList<>();
      List<RolloutTarget> targets = new ArrayList<>();
      // path on a missing field gives a missing node, which iterates as empty, so a document
      // without targets decodes to a plan with no targets.
      for (JsonNode item : node.path("targets")) {
         RolloutTarget target = target(item);
         ids.add(target.targetId());
         targets.add(target);
      }
      // The numeric defaults 1, 1, 1, 5 and 0 are the lowest values validate accepts, so a partial
      // document still decodes to numbers within range. The plan itself is not validated here.
      RolloutPlan plan =
            new RolloutPlan(
                  node.path("name").asText(""),
                  uuid(node.path("projectId")),
                  node.path("version").asText(""),
                  ids,
                  node.path("canary").asInt(1),
                  node.path("batchSize").asInt(1),
                  node.path("maxConcurrency").asInt(1),
                  node.path("healthGateSeconds").asInt(5),
                  node.path("failureThreshold").asInt(0),
                  node.path("backupFirst").asBoolean(false),
                  instant(node.path("startAt")),
                  // Absent or null → null (targets were named)
                  labels(node.path("selector")),
                  labels(node.path("canarySelector")));
      // A missing state reads as FAILED. A state name that RolloutState lacks makes valueOf throw,
      // and decodeInto then skips the whole rollout. A missing currentBatch reads as 0.
      return new Rollout(
            uuid(node.path("id")),
            plan,
            RolloutState.valueOf(node.path("state").asText("FAILED")),
            text(node.path("reason")),
            node.path("currentBatch").asInt(0),
            node.path("createdBy").asText(""),
            instant(node.path("createdAt")),
            instant(node.path("startedAt")),
            instant(node.path("finishedAt")),
            targets);
   }

   private static RolloutTarget target(JsonNode item)
   {
      // Targets follow the same rule: a missing state reads as FAILED, while version and
      // previousVersion stay null when absent.
      return new RolloutTarget(
            uuid(item.path("targetId")),
            item.path("targetName").asText(""),
            item.path("batch").asInt(0),
            TargetState.valueOf(item.path("state").asText("FAILED")),
            text(item.path("version")),
            text(item.path("previousVersion")),
            item.path("reason").asText(""),
            item.path("attempts").asInt(0),
            instant(item.path("updatedAt")));
   }

   /**
    * Writes a label map, or {@code null} when there is none.
    */
   private static void labels(ObjectNode node, String field,
         java.util.Map<String, String> labels)
   {
      // An explicit null is written rather than leaving the field out; decode reads null and
      // absent alike back as null.
      if (labels == null) {
         node.putNull(field);
      } else {
         node.set(field, com.rennerio.scadaops.kernel.fleet.FleetCodec.labels(labels));
      }
   }

   /** Inverse of {@link #labels(ObjectNode,String,java.util.Map)}: absent or non-object → {@code null}. */
   private static java.util.Map<String, String> labels(JsonNode node)
   {
      // A JSON null and a missing field both fail isObject and return null, so the plan counts as
      // named-target. An empty object returns an empty map, which validate refuses.
      if (!node.isObject()) {
         return null;
      }
      // LinkedHashMap keeps the stored label order. Values go through asText, so a numeric label
      // value such as 3 comes back as the text "3".
      java.util.Map<String, String> labels = new LinkedHashMap<>();
      for (java.util.Map.Entry<String, JsonNode> field : node.properties()) {
         labels.put(field.getKey(), field.getValue().asText(""));
      }
      return labels;
   }

   private static void put(ObjectNode node, String field, Instant value)
   {
      // A null instant is written as JSON null, which instant reads back as null because that node
      // is not textual.
      node.put(field, value == null ? null : value.toString());
   }

   private static UUID uuid(JsonNode node)
   {
      // Anything that is not textual, including a missing field, gives null. Text that is not a
      // UUID throws IllegalArgumentException, which decodeInto catches; Instant.parse below fails
      // the same way on bad text.
      return node.isTextual() ? UUID.fromString(node.textValue()) : null;
   }

   private static Instant instant(JsonNode node)
   {
      return node.isTextual() ? Instant.parse(node.textValue()) : null;
   }

   private static String text(JsonNode node)
   {
      return node.isTextual() ? node.textValue() : null;
   }
}
