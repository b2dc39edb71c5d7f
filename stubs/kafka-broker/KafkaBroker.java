/*
 * Stand-in for a Kafka cluster, for tries from the dev start: one real KRaft broker (controller and
 * broker in one node, PLAINTEXT) run by Kafka's own test kit, org.apache.kafka:kafka-test-common-runtime,
 * the same one the kafka tests start in their JVM. Topics are created on first use. It prints
 * "READY <bootstrap servers>" and runs until it is stopped.
 *
 * Start: mvn -q -f kafka/pom.xml dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=kafka.cp
 *        java -cp "$(cat kafka.cp)" stubs/kafka-broker/KafkaBroker.java
 */

import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;

public class KafkaBroker {
    public static void main(String[] args) throws Exception {
        KafkaClusterTestKit cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder().setCombined(true)
                .setNumBrokerNodes(1).setNumControllerNodes(1).build())
                .setConfigProp("offsets.topic.replication.factor", "1")
                .setConfigProp("group.initial.rebalance.delay.ms", "0").build();
        cluster.format();
        cluster.startup();
        cluster.waitForReadyBrokers();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                cluster.close();
            } catch (Exception ignored) {
                // Stopping anyway.
            }
        }));
        System.out.println("READY " + cluster.bootstrapServers());
        Thread.currentThread().join();
    }
}
