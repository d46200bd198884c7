/*
 * Wraps each gRPC server call with Cat monitoring. Outgoing response headers get this host's IP
 * and the configured gRPC port. When the client half-closes, a PigeonService transaction is opened
 * and tagged with the client IP and app name from the request metadata. The transaction is joined
 * to the caller's trace through the message-id headers, and the handler then runs inside it.
 * Exceptions become a non-OK status that closes the call with metadata from GRPCServerHelper.
 * onMessage, onReady, onCancel and onComplete each get a short GRPC transaction around the
 * delegate.
 */
package com.cyvolio.netty.grpcserver.interceptor;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.spi.MessageTree;
import com.cyvolio.netty.exception.BusinessRuntimeException;
import com.cyvolio.netty.util.GRPCServerHelper;
import com.cyvolio.netty.util.Log;
import com.cyvolio.netty.util.NettyServerConfig;
import com.cyvolio.netty.util.spring.BeanUtil;
import com.cyvolio.niux.common.util.IPUtil;

import io.grpc.ForwardingServerCall;
import io.grpc.ForwardingServerCallListener;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import org.slf4j.Logger;

public class CatServerInterceptor implements ServerInterceptor {

	private static final Logger log = Log.getLogger();
	 
	/**
	 * Looked up once when the class loads. When it is null, the port header and the app-name event
	 * both fall back to an empty string.
	 */
	private static NettyServerConfig serverConfig = BeanUtil.getTypedBean(NettyServerConfig.class);
	
	@Override
	public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
			final ServerCall<ReqT, RespT> call, final Metadata headers,
			final ServerCallHandler<ReqT, RespT> next) {
		
		ServerCall<ReqT, RespT> serverCall = new ForwardingServerCall.SimpleForwardingServerCall<ReqT, RespT>(call) {
		
			@Override
			public void sendHeaders(Metadata responseHeaders) {
				
				String serviceIP = IPUtil.getLocalHostAddress();
				
				String servicePort = "";
				
				if(serverConfig != null){
					servicePort = serverConfig.getListen_grpc_port() + "";
				}
				
				responseHeaders.put(GRPCServerHelper.MDKey_ServiceIPKey, serviceIP);
				responseHeaders.put(GRPCServerHelper.MDKey_ServicePortKey, servicePort);
				
				super.sendHeaders(responseHeaders);
			}
		};
		
		// The handler is started with the wrapped call rather than the raw one, so any headers it
		// sends pass through the sendHeaders override above.
		return new ForwardingServerCallListener.SimpleForwardingServerCallListener<ReqT>(next.startCall(serverCall, headers)) {
			@Override
			public void onHalfClose() {
				// For unary calls the handler runs on half-close, so opening the transaction here
				// makes it time the service method itself.
				Transaction t = Cat.newTransaction("PigeonService", call.getMethodDescriptor().getFullMethodName());

				String clientIP = "";
				if(headers.containsKey(GRPCServerHelper.MDKey_ClientIP)){
					clientIP = headers.get(GRPCServerHelper.MDKey_ClientIP);
				}

				t.addData("ClientIp", clientIP);
				t.addData("ServerIp", IPUtil.getLocalHostAddress());
				Cat.logEvent("PigeonService.client", clientIP);  
				
				String appName = "";
				if(serverConfig != null){
					appName = headers.get(GRPCServerHelper.MDKey_ClientAppName);
				}
				Cat.logEvent("PigeonService.app", appName); 
				
				// The thread-local tree belongs to the transaction just opened. The caller's child
				// id becomes this message id, its root id is kept, and its message id becomes the
				// parent, which links the two sides of the call.
				MessageTree tree = Cat.getManager().getThreadLocalMessageTree(); 
				if(headers.containsKey(GRPCServerHelper.MDKey_ChildId)){
					tree.setMessageId(headers.get(GRPCServerHelper.MDKey_ChildId)); 
				}
				if(headers.containsKey(GRPCServerHelper.MDKey_RootMessageId)){
					tree.setRootMessageId(headers.get(GRPCServerHelper.MDKey_RootMessageId)); 
				}
				if(headers.containsKey(GRPCServerHelper.MDKey_MessageId)){
					tree.setParentMessageId(headers.get(GRPCServerHelper.MDKey_MessageId));
				}
				
				Status status = Status.OK;
				Metadata metadata = new Metadata();
				try {
					delegate().onHalfClose();
					 
					// A call cancelled while the handler ran is turned into a CANCELLED status
					// exception, which the generic catch below records as a failure.
					if (call.isCancelled()) {
						throw Status.CANCELLED.asRuntimeException();
					}
					
					t.setStatus(Transaction.SUCCESS);
				} catch (BusinessRuntimeException e) {
					//业务类异常直接跳过，不作为系统告警
					t.setStatus(Transaction.SUCCESS);
					status = Status.INTERNAL;
					// The trailers are built from the exception by GRPCServerHelper and are also
					// what the warning log prints.
					metadata = GRPCServerHelper.getMetadataFromException(e);
					
					log.warn("GRPCServer.CatServerInterceptor.onHalfClose.告警:" + GRPCServerHelper.getExceptionStringFromMetadata(metadata),e);
				}catch(Exception e){
					t.setStatus(e);
					// fromThrowable uses a Status found in the exception's cause chain and UNKNOWN
					// otherwise; for example, a plain IllegalArgumentException yields UNKNOWN.
					status = Status.fromThrowable(e);
					
					// Trailers carried by a thrown status exception take priority; only when it
					// carries none are they built from the exception by GRPCServerHelper.
					Metadata trailers = Status.trailersFromThrowable(e);
					if(trailers == null){
						metadata = GRPCServerHelper.getMetadataFromException(e);
					}else{
						metadata = trailers;
					}
					
					log.error("GRPCServer.CatServerInterceptor.onHalfClose.异常:" + GRPCServerHelper.getExceptionStringFromMetadata(metadata),e);
					
				} finally {
					// Always runs. The call is closed here only on failure: on success the handler
					// closes it itself, possibly later. A failure to close is logged and not rethrown.
					t.complete();
					
					if (!status.isOk()) {
						// The description carries the metadata text.
						status = status.withDescription(metadata.toString());
						
						try{
							call.close(status, metadata);
						}catch(Exception ce){
							log.error("GRPCServer.CatServerInterceptor.onHalfClose.close异常.MethodName:" + call.getMethodDescriptor().getFullMethodName() + ";",ce);
						}
					}
				} 
			} 
			
			@Override
			public void onComplete() {
				// Each remaining callback gets its own short "GRPC" transaction with a success status.
				// If the delegate throws, the exception propagates and the transaction is never
				// completed.
				Transaction t = Cat.newTransaction("GRPC", "GRPCServer.CatServerInterceptor.onComplete");
				t.addData("FullMethodName", call.getMethodDescriptor().getFullMethodName());

				super.onComplete();

				t.setStatus(Transaction.SUCCESS);
				t.complete();
			}

			@Override
			public void onMessage(ReqT message) {
				// Follows the same pattern as onComplete: the transaction spans only the
				// delegate's handling of this one message.
				Transaction t = Cat.newTransaction("GRPC","GRPCServer.CatServerInterceptor.onMessage");
				t.addData("FullMethodName", call.getMethodDescriptor().getFullMethodName());

				super.onMessage(message);

				t.setStatus(Transaction.SUCCESS);
				t.complete();
			}

			@Override
			public void onReady() {
				Transaction t = Cat.newTransaction("GRPC", "GRPCServer.CatServerInterceptor.onReady");
				t.addData("FullMethodName", call.getMethodDescriptor().getFullMethodName());

				super.onReady();

				t.setStatus(Transaction.SUCCESS);
				t.complete();
			}

			@Override
			public void onCancel() {
				Transaction t = Cat.newTransaction("GRPC", "GRPCServer.CatServerInterceptor.onCancel");
				t.addData("FullMethodName", call.getMethodDescriptor().getFullMethodName());

				super.onCancel();

				t.setStatus(Transaction.SUCCESS);
				t.complete();
			}
		};
	}
}
