/*
 * Defines the gRPC contract for the mqueue.MQClientService service, which has one unary call,
 * fetchClientInfo, taking an empty request and returning MQClientInfo. Clients pick one of three
 * stub styles (async, blocking or future), and each sends the call through a shared, lazily built
 * method descriptor. Servers implement AsyncService, usually by extending MQClientServiceImplBase,
 * and bindService wires that implementation to the same descriptor through MethodHandlers. The
 * method descriptor and the service descriptor are each created at most once under the class lock
 * and cached in volatile fields.
 */
package com.zoho.mqueue.grpc;

@io.grpc.stub.annotations.GrpcGenerated
public final class MQClientServiceGrpc {

  private MQClientServiceGrpc() {}

  /**
   * Prefix of every full method name; for example, fetchClientInfo becomes
   * "mqueue.MQClientService/fetchClientInfo" on the wire, so client and server must agree on it
   * exactly.
   */
  public static final java.lang.String SERVICE_NAME = "mqueue.MQClientService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      com.zoho.mqueue.grpc.MQClientInfo> getFetchClientInfoMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "fetchClientInfo",
      requestType = com.google.protobuf.Empty.class,
      responseType = com.zoho.mqueue.grpc.MQClientInfo.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      com.zoho.mqueue.grpc.MQClientInfo> getFetchClientInfoMethod() {
    // Reads the volatile field once into a local, so the common path after initialisation costs
    // one volatile read and takes no lock.
    io.grpc.MethodDescriptor<com.google.protobuf.Empty, com.zoho.mqueue.grpc.MQClientInfo> getFetchClientInfoMethod;
    if ((getFetchClientInfoMethod = MQClientServiceGrpc.getFetchClientInfoMethod) == null) {
      synchronized (MQClientServiceGrpc.class) {
        // Checks again under the lock because another thread may have built the descriptor between
        // the first check and acquiring the monitor; without this, two different descriptor
        // instances could escape.
        if ((getFetchClientInfoMethod = MQClientServiceGrpc.getFetchClientInfoMethod) == null) {
          MQClientServiceGrpc.getFetchClientInfoMethod = getFetchClientInfoMethod =
              io.grpc.MethodDescriptor.<com.google.protobuf.Empty, com.zoho.mqueue.grpc.MQClientInfo>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "fetchClientInfo"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.zoho.mqueue.grpc.MQClientInfo.getDefaultInstance()))
              .setSchemaDescriptor(new MQClientServiceMethodDescriptorSupplier("fetchClientInfo"))
              .build();
        }
      }
    }
    return getFetchClientInfoMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static MQClientServiceStub newStub(io.grpc.Channel channel) {
    // AbstractStub.newStub calls this factory with default CallOptions to create the first stub,
    // and later copies come from the stub's own build method.
    io.grpc.stub.AbstractStub.StubFactory<MQClientServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<MQClientServiceStub>() {
        @java.lang.Override
        public MQClientServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new MQClientServiceStub(channel, callOptions);
        }
      };
    return MQClientServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static MQClientServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<MQClientServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<MQClientServiceBlockingStub>() {
        @java.lang.Override
        public MQClientServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new MQClientServiceBlockingStub(channel, callOptions);
        }
      };
    return MQClientServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static MQClientServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<MQClientServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<MQClientServiceFutureStub>() {
        @java.lang.Override
        public MQClientServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new MQClientServiceFutureStub(channel, callOptions);
        }
      };
    return MQClientServiceFutureStub.newStub(factory, channel);
  }

  /**
   * A server overrides only the methods it supports; if fetchClientInfo is not overridden, the
   * default replies to the client with an UNIMPLEMENTED status instead of leaving the call
   * hanging.
   */
  public interface AsyncService {

    default void fetchClientInfo(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<com.zoho.mqueue.grpc.MQClientInfo> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getFetchClientInfoMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service MQClientService.
   */
  public static abstract class MQClientServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * Final so that subclasses cannot change how they are registered; they only override the RPC
     * methods inherited from AsyncService.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return MQClientServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service MQClientService.
   */
  public static final class MQClientServiceStub
      extends io.grpc.stub.AbstractAsyncStub<MQClientServiceStub> {
    private MQClientServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Called by the inherited with* methods (deadlines, interceptors and so on) to return a new
     * stub with changed options, so an existing stub is never modified in place.
     */
    @java.lang.Override
    protected MQClientServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new MQClientServiceStub(channel, callOptions);
    }

    public void fetchClientInfo(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<com.zoho.mqueue.grpc.MQClientInfo> responseObserver) {
      // Returns at once; the result arrives later on responseObserver as one onNext followed by
      // onCompleted, or as a single onError.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getFetchClientInfoMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service MQClientService.
   */
  public static final class MQClientServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<MQClientServiceBlockingStub> {
    private MQClientServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected MQClientServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new MQClientServiceBlockingStub(channel, callOptions);
    }

    public com.zoho.mqueue.grpc.MQClientInfo fetchClientInfo(com.google.protobuf.Empty request) {
      // Blocks the calling thread until the reply arrives, and reports a failed call by throwing a
      // StatusRuntimeException instead of returning.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getFetchClientInfoMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service MQClientService.
   */
  public static final class MQClientServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<MQClientServiceFutureStub> {
    private MQClientServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected MQClientServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new MQClientServiceFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.zoho.mqueue.grpc.MQClientInfo> fetchClientInfo(
        com.google.protobuf.Empty request) {
      // The returned future completes with the reply, or fails with the call's error status.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getFetchClientInfoMethod(), getCallOptions()), request);
    }
  }

  /**
   * Index that bindService passes to MethodHandlers and that its switch dispatches on; each RPC
   * needs its own distinct value.
   */
  private static final int METHODID_FETCH_CLIENT_INFO = 0;

  /**
   * Implements all four server call shapes so that one adapter class can back any method, and
   * methodId selects which AsyncService method to run.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final AsyncService serviceImpl;
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_FETCH_CLIENT_INFO:
          serviceImpl.fetchClientInfo((com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<com.zoho.mqueue.grpc.MQClientInfo>) responseObserver);
          break;
        default:
          // Reached only if a handler is created with an id that has no case here.
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The service declares no client-streaming or bidirectional methods, so this entry point has
      // no case and always throws.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Pairs each method descriptor with its handler under the service descriptor; the server then
   * routes incoming calls by full method name to the matching handler.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getFetchClientInfoMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.google.protobuf.Empty,
              com.zoho.mqueue.grpc.MQClientInfo>(
                service, METHODID_FETCH_CLIENT_INFO)))
        .build();
  }

  private static abstract class MQClientServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    MQClientServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // The service and method suppliers both inherit this method, so they share a single protobuf
      // file descriptor.
      return com.zoho.mqueue.grpc.MQClientRpc.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // The lookup uses the short proto name, without the "mqueue." package prefix that
      // SERVICE_NAME carries.
      return getFileDescriptor().findServiceByName("MQClientService");
    }
  }

  private static final class MQClientServiceFileDescriptorSupplier
      extends MQClientServiceBaseDescriptorSupplier {
    MQClientServiceFileDescriptorSupplier() {}
  }

  private static final class MQClientServiceMethodDescriptorSupplier
      extends MQClientServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final java.lang.String methodName;

    MQClientServiceMethodDescriptorSupplier(java.lang.String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Narrows the service schema to the single method named when the supplier was created, for
      // example "fetchClientInfo".
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Uses the same double-checked locking as getFetchClientInfoMethod; calling that method inside
   * this block re-enters the same class monitor, which Java locks allow, so it cannot deadlock.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (MQClientServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Lists every method of the service; a new RPC must be added here as well as in
          // bindService, or the descriptor and the bound handlers will disagree.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new MQClientServiceFileDescriptorSupplier())
              .addMethod(getFetchClientInfoMethod())
              .build();
        }
      }
    }
    return result;
  }
}
