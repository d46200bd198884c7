/*
 * Serves the gRPC SayHello by running the HelloCmd bean's hello command with the request value as
 * name, then filling a StringValue builder from that result. The HTTP command stays the one place
 * that builds the greeting.
 */
package com.cyvolio.example;

import com.cyvolio.netty.exception.BaseRuntimeException;
import com.cyvolio.netty.grpcserver.cmd.BaseGRPCCmd;
import com.google.protobuf.StringValue;

import io.grpc.stub.StreamObserver;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Answers SayHello through the /hello HTTP command.
 */
@Service
public class HelloGrpcService extends HelloGrpc.HelloImplBase {

	@Autowired
	private HelloCmd helloCmd;

	@Override
	public void sayHello(StringValue request, StreamObserver<StringValue> responseObserver) {
		StringValue.Builder builder = StringValue.newBuilder();
		try {
			BaseGRPCCmd.INSTANCE.mergeBuilderByHTTP(builder, helloCmd, "hello", Collections.singletonMap("name", request.getValue()));
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new BaseRuntimeException(e);
		}
		// A unary reply needs one onNext before onCompleted; when an exception is thrown above,
		// neither is reached and the call fails.
		responseObserver.onNext(builder.build());
		responseObserver.onCompleted();
	}
}
