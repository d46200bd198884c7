package com.cyvolio.example;

import com.cyvolio.netty.soaserver.cmd.common.args.SOACmdArg;
import com.cyvolio.netty.soaserver.component.RpcOutput;
import com.cyvolio.netty.soaserver.component.SOAServiceCmdFactory;
import com.google.protobuf.StringValue;

/**
 * Calls the running example server: lists its SOA commands through the admin service, then says
 * hello over gRPC. Settings come from client.properties (or the file -Dclient.config names); the first
 * argument is the name to greet.
 */
public class ExampleClient {

	public static void main(String[] args) throws Exception {
		SOAServiceCmdFactory factory = new SOAServiceCmdFactory("example", System.getProperty("client.config", "client.properties"));

		for (RpcOutput cmd : factory.getSoaCmdService().findSOACmd(new SOACmdArg())) {
			System.out.println("SOA command: " + cmd.getName() + " guid=" + cmd.getGuid() + " admin=" + cmd.getIsAdmin());
		}

		HelloGrpc.HelloBlockingStub stub = (HelloGrpc.HelloBlockingStub) factory.getGrpcClientFactory().newBlockingStub(HelloGrpc.class);
		StringValue reply = stub.sayHello(StringValue.newBuilder().setValue(args.length > 0 ? args[0] : "world").build());
		System.out.println("gRPC reply: " + reply.getValue());

		factory.getGrpcClientFactory().shutdowm();
	}
}
