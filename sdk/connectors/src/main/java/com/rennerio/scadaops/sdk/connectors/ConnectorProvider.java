/*
 * Defines the contract a connector implements, together with the validated records that cross it.
 * A caller opens a session from a Connection and then browses, reads or subscribes with that
 * session id; subscribe returns a subscription id that poll drains until unsubscribe. Record
 * constructors reject out-of-range sizes and inconsistent either-or fields when the record is
 * built. Optional operations have defaults that throw UNSUPPORTED or reject every write.
 */
package com.rennerio.scadaops.sdk.connectors;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface ConnectorProvider extends AutoCloseable {
	NamespacedId READ=new NamespacedId("com.rennerio.scadaops/connections.read");
	NamespacedId WRITE=new NamespacedId("com.rennerio.scadaops/connections.write");
	NamespacedId FAMILY=new NamespacedId("com.rennerio.scadaops/connector");

	enum Operation{BROWSE,READ,SUBSCRIBE}
	enum Freshness{FRESH,CACHED,STALE}
	enum Health{CONNECTED,DEGRADED,DISCONNECTED}
	record Connection(UUID resourceId,NamespacedId typeId,Digest revision,String bodyJson){
		public Connection{Objects.requireNonNull(resourceId);Objects.requireNonNull(typeId);Objects.requireNonNull(revision);TypedValue.text(bodyJson,1048576);}
		/**
		 * Leaves out typeId and bodyJson, so printing a connection never shows the body text.
		 */
		@Override public String toString(){return"Connection[resourceId="+resourceId+", revision="+revision+"]";}
	}
	record Capabilities(Set<Operation>operations,Set<TypedValue.Kind>types,int maxBatch,int maxPage,int maxQueue){
		/**
		 * Both sets are copied, so later changes by the caller don't show through; each limit must
		 * lie in 1..10000, so a maxQueue of 0 is rejected.
		 */
		public Capabilities{operations=Set.copyOf(operations);types=Set.copyOf(types);bound(maxBatch,10000);bound(maxPage,10000);bound(maxQueue,10000);}
	}
	/**
	 * An empty id is rejected after the text check, so every address carries a non-empty id, a
	 * signal and a declared kind.
	 */
	record Address(String id,UUID signalId,TypedValue.Kind type){public Address{TypedValue.text(id,1024);if(id.isEmpty())throw new IllegalArgumentException("Address required");Objects.requireNonNull(signalId);Objects.requireNonNull(type);}}
	/**
	 * The list is copied before its size is checked; a null nextCursor skips the text check, but
	 * namespaceRevision is always required.
	 */
	record BrowsePage(List<Address>addresses,String nextCursor,UUID namespaceRevision){public BrowsePage{addresses=List.copyOf(addresses);if(addresses.size()>10000)throw new IllegalArgumentException("Page too large");if(nextCursor!=null)TypedValue.text(nextCursor,4096);Objects.requireNonNull(namespaceRevision);}}
	/** Either a sample with its freshness, or an error; never both. */
	record ReadResult(Address address,Sample sample,Freshness freshness,Failure.Code error){public ReadResult{Objects.requireNonNull(address);if(sample==null==(error==null)||(sample==null)!=(freshness==null))throw new IllegalArgumentException("Exactly one result required");if(sample!=null&&(!address.signalId().equals(sample.signalId())||sample.value().type()!=address.type()&&sample.value().type()!=TypedValue.Kind.MISSING&&sample.value().type()!=TypedValue.Kind.NULL))throw new IllegalArgumentException("Sample identity/type mismatch");}}
	/**
	 * The 10000 cap matches the largest BoundedSampleQueue capacity, so a queue's poll always
	 * yields a valid batch.
	 */
	record Batch(List<ReadResult>events,long dropped,UUID epoch){public Batch{events=List.copyOf(events);if(events.size()>10000||dropped<0)throw new IllegalArgumentException("Invalid batch");Objects.requireNonNull(epoch);}}

	enum NodeKind{FOLDER,OBJECT,VARIABLE,METHOD}
	/**
	 * Only nodeId must be non-empty; address and description may be null.
	 */
	record Node(String nodeId,String displayName,NodeKind kind,Address address,boolean hasChildren,boolean writable,String description){public Node{TypedValue.text(nodeId,4096);if(nodeId.isEmpty())throw new IllegalArgumentException("Node ID required");TypedValue.text(displayName,1024);Objects.requireNonNull(kind);if(description!=null)TypedValue.text(description,4096);}}
	record NodePage(List<Node>nodes,String continuation){public NodePage{nodes=List.copyOf(nodes);if(nodes.size()>10000)throw new IllegalArgumentException("Page too large");if(continuation!=null)TypedValue.text(continuation,4096);}}
	/**
	 * As with ReadResult, exactly one of normalized and error is set; diagnostic is optional
	 * either way.
	 */
	record AddressCheck(String input,Address normalized,Failure.Code error,String diagnostic){public AddressCheck{TypedValue.text(input,4096);if(normalized==null==(error==null))throw new IllegalArgumentException("Exactly one of normalized address or error required");if(diagnostic!=null)TypedValue.text(diagnostic,1024);}}
	record Write(Address address,TypedValue value){public Write{Objects.requireNonNull(address);Objects.requireNonNull(value);}}
	enum WriteStatus{CONFIRMED,ACCEPTED,REJECTED,INDETERMINATE}
	/**
	 * status and code are both required, so even a rejected write carries a quality code.
	 */
	record WriteResult(Address address,WriteStatus status,QualityCode code,String providerStatus){public WriteResult{Objects.requireNonNull(address);Objects.requireNonNull(status);Objects.requireNonNull(code);if(providerStatus!=null)TypedValue.text(providerStatus,4096);}}

	/**
	 * Observer receives value batches and health changes from a Monitor, whose address set changes
	 * through add and remove until close.
	 */
	interface Observer{void values(List<ReadResult>events);void health(Health health);}
	interface Monitor extends AutoCloseable{void add(List<Address>addresses);void remove(List<Address>addresses);@Override void close();}

	Capabilities capabilities(Connection connection);
	UUID open(Invocation invocation,Connection connection);
	Health health(Invocation invocation,UUID session);
	BrowsePage browse(Invocation invocation,UUID session,String cursor,int limit);
	List<ReadResult>read(Invocation invocation,UUID session,List<Address>addresses);
	UUID subscribe(Invocation invocation,UUID session,List<Address>addresses,int requestedBatch);
	Batch poll(Invocation invocation,UUID session,UUID subscription,int limit);
	void unsubscribe(UUID session,UUID subscription);
	void close(UUID session);
	@Override void close();

	/**
	 * Because the default never returns a continuation, the default releaseContinuation below has
	 * nothing to release.
	 */
	default NodePage browseNodes(Invocation invocation,UUID session,String parentNodeId,String continuation,int limit){throw new Failure(Failure.Code.UNSUPPORTED,"Node browse is not supported");}
	default void releaseContinuation(UUID session,String continuation){}
	/**
	 * Throws UNSUPPORTED by default, unlike write, whose default answers every request with a
	 * rejection.
	 */
	default List<AddressCheck>validate(Invocation invocation,UUID session,List<String>addresses){throw new Failure(Failure.Code.UNSUPPORTED,"Address validation is not supported");}
	/** By default every write is rejected. */
	default CompletableFuture<List<WriteResult>>write(Invocation invocation,UUID session,List<Write>writes){List<WriteResult>results=new ArrayList<>();for(Write write:List.copyOf(writes))results.add(new WriteResult(write.address(),WriteStatus.REJECTED,QualityCode.BAD_WRITE_REJECTED,null));return CompletableFuture.completedFuture(List.copyOf(results));}
	/**
	 * Throws UNSUPPORTED unless overridden, so push delivery through an Observer is opt-in.
	 */
	default Monitor monitor(Invocation invocation,UUID session,Duration rate,List<Address>addresses,Observer observer){throw new Failure(Failure.Code.UNSUPPORTED,"Monitoring is not supported");}

	/**
	 * Accepts 1 through max inclusive: bound(10000, 10000) passes, while a value of 0 or 10001
	 * throws.
	 */
	static void bound(int value,int max){if(value<1||value>max)throw new IllegalArgumentException("Limit outside supported range");}
}
