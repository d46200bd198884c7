/*
 * Tests the gRPC side of the shared server: the server itself, GRPCClientFactory stubs, Consul
 * registration and name resolution, and the BaseGRPCCmd and GRPCServerHelper utilities. Client
 * factories come from SOAServiceCmdFactory fed with property pairs, either pointed straight at the
 * server's gRPC port or resolved through Consul. All calls go to TestGrpcService, whose echo
 * values pick the behaviour under test. The test reads TestGrpcService.headers right after a call
 * because that field only holds the latest request's headers.
 */
package com.cyvolio.netty.grpcserver;

import static com.cyvolio.netty.util.GRPCServerHelper.*;
import static org.junit.Assert.*;

import com.cyvolio.netty.TestServer;
import com.cyvolio.netty.consul.ConsulFactory;
import com.cyvolio.netty.consul.exception.ConsulRuntimeException;
import com.cyvolio.netty.consul.service.ServiceClient;
import com.cyvolio.netty.exception.BusinessRuntimeException;
import com.cyvolio.netty.grpcserver.client.GRPCClientFactory;
import com.cyvolio.netty.grpcserver.cmd.BaseGRPCCmd;
import com.cyvolio.netty.grpcserver.nameresolver.ConsulNameResolverProvider;
import com.cyvolio.netty.soaserver.component.SOAServiceCmdFactory;
import com.dyuproject.protostuff.ProtostuffIOUtil;
import com.dyuproject.protostuff.runtime.RuntimeSchema;
import com.ecwid.consul.v1.health.model.HealthService;
import com.google.protobuf.StringValue;
import com.google.protobuf.Timestamp;

import io.grpc.*;

import java.util.*;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class GRPCTest {
	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	static StringValue sv(String s) {
		return StringValue.newBuilder().setValue(s).build();
	}

	/**
	 * kv is read as key, value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
	 */
	static GRPCClientFactory client(String app, String... kv) {
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2) {
			p.setProperty(kv[i], kv[i + 1]);
		}
		return new SOAServiceCmdFactory(app, p).getGrpcClientFactory();
	}

	/**
	 * The timeout string goes in as ConnectionTimeout. With "500", the 2 s "slow" call below ends
	 * in DEADLINE_EXCEEDED.
	 */
	static GRPCClientFactory direct(String timeout) {
		return client("caller", "GRPCServiceHost", "127.0.0.1", "GRPCServicePort", "" + TestServer.GRPC, "ConnectionTimeout", timeout);
	}

	static TestGrpcService.Stub stub(GRPCClientFactory f) {
		return (TestGrpcService.Stub) f.newBlockingStub(TestGrpcService.class);
	}

	/**
	 * Returns the status code of the failed call and throws AssertionError when the call succeeds.
	 */
	static Status.Code fails(TestGrpcService.Stub stub, String v) {
		try {
			stub.echo(sv(v));
		} catch (StatusRuntimeException e) {
			return e.getStatus().getCode();
		}
		throw new AssertionError("no failure");
	}

	@Test
	public void serverServesBeansThroughCatInterceptorWithServiceHeaders() {
		// A one-element array lets the anonymous listener hand back the response headers, since
		// captured locals must be effectively final. Each call overwrites the slot, so it ends
		// holding the second call's headers.
		final Metadata[] got = new Metadata[1];
		ManagedChannel ch = ManagedChannelBuilder.forAddress("127.0.0.1", TestServer.GRPC).usePlaintext(true).build();
		try {
			Channel c = ClientInterceptors.intercept(ch, new ClientInterceptor() {
				public <Q, R> ClientCall<Q, R> interceptCall(MethodDescriptor<Q, R> m, CallOptions o, Channel next) {
					return new ForwardingClientCall.SimpleForwardingClientCall<Q, R>(next.newCall(m, o)) {
						public void start(Listener<R> l, Metadata h) {
							super.start(new ForwardingClientCallListener.SimpleForwardingClientCallListener<R>(l) {
								public void onHeaders(Metadata rh) {
									got[0] = rh;
									super.onHeaders(rh);
								}
							}, h);
						}
					};
				}
			});
			assertEquals("hi", TestGrpcService.newBlockingStub(c).echo(sv("hi")).getValue());
			// "later" is answered by another thread after the handler has returned. This checks
			// that a late completion still passes through the server interceptor chain.
			assertEquals("later", TestGrpcService.newBlockingStub(c).echo(sv("later")).getValue());
			assertEquals("127.0.0.1", got[0].get(MDKey_ServiceIPKey));
			assertEquals("" + TestServer.GRPC, got[0].get(MDKey_ServicePortKey));
		} finally {
			ch.shutdownNow();
		}
	}

	@Test
	public void clientStubsSendCallerHeadersUseDeadlineAndShutDown() throws Exception {
		GRPCClientFactory f = direct("0"), g = direct("500");
		TestGrpcService.Stub stub = stub(f);
		assertEquals("a", stub.echo(sv("a")).getValue());
		assertEquals("b", ((TestGrpcService.Stub) f.newFutureStub(TestGrpcService.class)).echoFuture(sv("b")).get(5, TimeUnit.SECONDS).getValue());
		// Sets the CAT root id on this thread. The server then reports its own message id, the
		// root id and its parent id, which must match the child id, "test-root" and the message id
		// that the client sent as headers.
		com.dianping.cat.Cat.getManager().getThreadLocalMessageTree().setRootMessageId("test-root");
		String[] ids = stub.echo(sv("ids")).getValue().split(",");
		Metadata h = TestGrpcService.headers;
		assertEquals("127.0.0.1", h.get(MDKey_ClientIP));
		assertEquals("test", h.get(MDKey_ClientAppName));
		assertEquals(Arrays.asList(h.get(MDKey_ChildId), "test-root", h.get(MDKey_MessageId)), Arrays.asList(ids));
		assertEquals(Status.Code.DEADLINE_EXCEEDED, fails(stub(g), "slow"));
		g.shutdowm();
		f.shutdowm();
		// grpcChannel is private, so reflection reads it to prove that shutdowm terminated the
		// channel.
		java.lang.reflect.Field ch = GRPCClientFactory.class.getDeclaredField("grpcChannel");
		ch.setAccessible(true);
		assertTrue(((ManagedChannel) ch.get(f)).isTerminated());
	}

	@Test
	public void businessExceptionEndsInternalWithCodeAndMessageAndServerGoesOn() throws Exception {
		GRPCClientFactory f = direct("5000");
		try {
			TestGrpcService.Stub stub = stub(f);
			try {
				stub.echo(sv("biz"));
				fail();
			} catch (StatusRuntimeException e) {
				// The JSON with rtn 7 reaches the caller as INTERNAL, with the code and the data
				// text carried in the trailers. The next call shows the server still answers.
				assertEquals("INTERNAL 7 坏 biz", e.getStatus().getCode() + " " + e.getTrailers().get(MDKey_ErrorCode) + " " + e.getTrailers().get(MDKey_ErrorMsg));
			}
			assertEquals("ok", stub.echo(sv("ok")).getValue());
		} finally {
			f.shutdowm();
		}
	}

	@Test
	public void consulRegistersFindsAndResolvesTheServer() throws Exception {
		// Polls up to 100 times at 100 ms, about 10 s, until Consul lists a passing instance of
		// test-service.
		for (int i = 0; i < 100 && ConsulFactory.getInstance().getConsulClient().getHealthServices("test-service", true, null).getValue().isEmpty(); i++) {
			Thread.sleep(100);
		}
		List<HealthService> found = new ServiceClient().getServiceList("test-service");
		assertEquals(1, found.size());
		assertEquals("127.0.0.1", found.get(0).getService().getAddress());
		assertEquals(TestServer.GRPC, (int) found.get(0).getService().getPort());
		GRPCClientFactory f = client("test-service", "ConsulIsEnable", "true");
		// The resolver takes the service authority from the URI path, here /test-service.
		assertEquals("test-service", new ConsulNameResolverProvider(null).newNameResolver(java.net.URI.create("consul://127.0.0.1:" + TestServer.CONSUL + "/test-service"), Attributes.EMPTY).getServiceAuthority());
		try {
			assertEquals("consul", stub(f).echo(sv("consul")).getValue());
		} finally {
			f.shutdowm();
		}
		// Registration with a blank name or with port 0 must throw ConsulRuntimeException.
		for (Object[] bad : new Object[][] { { " ", 1 }, { "x", 0 } }) {
			try {
				new ServiceClient().registerService((String) bad[0], (Integer) bad[1], 1);
				fail();
			} catch (ConsulRuntimeException expected) {
			}
		}
	}

	public static class Pojo {
		String value;
		long seconds;
		int nanos;
	}

	@Test
	public void baseGrpcCmdMergesSerializesAndDeserializes() throws Exception {
		// "pad" comes back as " cb({...})", and the merged value is still "pad". This shows that
		// the wrapper around the JSON does not stop the merge.
		for (String v : new String[] { "x", "pad" }) {
			StringValue.Builder b = StringValue.newBuilder();
			BaseGRPCCmd.INSTANCE.mergeBuilderByHTTP(b, new TestGrpcService.Cmd(), "answer", Collections.singletonMap("v", v));
			assertEquals(v, b.getValue());
		}
		try {
			BaseGRPCCmd.INSTANCE.mergeBuilderByHTTP(StringValue.newBuilder(), new TestGrpcService.Cmd(), "answer", Collections.singletonMap("v", "biz"));
			fail();
		} catch (BusinessRuntimeException e) {
			assertEquals("7:坏 biz", e.getErrorCode() + ":" + e.getMessage());
		}
		Pojo p = new Pojo(), q = new Pojo();
		p.value = "v";
		// 1L << 40 does not fit an int, and nanos is negative. Concatenating the fields checks
		// that both survive serializeProtobuf as read back by protostuff.
		p.seconds = 1L << 40;
		p.nanos = -3;
		ProtostuffIOUtil.mergeFrom(BaseGRPCCmd.INSTANCE.serializeProtobuf(p), q, RuntimeSchema.getSchema(Pojo.class));
		assertEquals(p.value + p.seconds + p.nanos, q.value + q.seconds + q.nanos);
		// deserializeProtobuf fills Pojo from Timestamp fields with the same names, seconds 9 and
		// nanos 8.
		q = BaseGRPCCmd.INSTANCE.deserializeProtobuf(Timestamp.newBuilder().setSeconds(9).setNanos(8).build(), Pojo.class);
		assertEquals(9 + ":" + 8, q.seconds + ":" + q.nanos);
	}

	@Test
	public void helperEqualsListAndErrorMetadataRoundTrip() {
		// equalsList ignores order and treats null as equal to an empty list, but not to a
		// non-empty one. Lists of different sizes differ.
		assertTrue(equalsList(Arrays.asList(1, 2), Arrays.asList(2, 1)));
		assertTrue(equalsList(null, new ArrayList<Integer>()));
		assertFalse(equalsList(Arrays.asList(1), Arrays.asList(1, 2)));
		assertFalse(equalsList(null, Arrays.asList(1)));
		assertEquals("code:7,msg:坏,class:" + BusinessRuntimeException.class.getName() + ",isBusinessErr:true",
				getExceptionStringFromMetadata(getMetadataFromException(new BusinessRuntimeException("7", "坏"))));
		// A non-business exception carries no code or message, so both print as null.
		assertEquals("code:null,msg:null,class:java.lang.IllegalStateException,isBusinessErr:false",
				getExceptionStringFromMetadata(getMetadataFromException(new IllegalStateException())));
	}
}
