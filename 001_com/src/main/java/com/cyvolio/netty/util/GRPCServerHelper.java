/*
 * Keys shared by the gRPC side: call options set per call, ASCII headers for service and client
 * addresses, caller name and CAT tracing ids, and error metadata. getMetadataFromException writes
 * an exception into error metadata, and getExceptionStringFromMetadata formats that metadata as
 * one line of text. equalsList compares two lists ignoring element order.
 */
package com.cyvolio.netty.util;

import com.cyvolio.netty.exception.BaseRuntimeException;
import com.cyvolio.netty.exception.BusinessRuntimeException;

import io.grpc.CallOptions;
import io.grpc.Metadata;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

/**
 * Keys the gRPC interceptors share: call options, the headers a call carries and the metadata an
 * error carries.
 */
public class GRPCServerHelper {

	/**
	 * These defaults apply when a call does not set the option: not asynchronous, and a timeout of
	 * 0.
	 */
	public static final CallOptions.Key<Boolean> COKey_IsAsyncInterface = CallOptions.Key.of("isAsyncInterface", false);
	public static final CallOptions.Key<Long> COKey_ConnectionTimeout = CallOptions.Key.of("connectionTimeout", 0L);

	public static final Metadata.Key<String> MDKey_ServiceIPKey = Metadata.Key.of("x-service-ip", Metadata.ASCII_STRING_MARSHALLER);
	public static final Metadata.Key<String> MDKey_ServicePortKey = Metadata.Key.of("x-service-port", Metadata.ASCII_STRING_MARSHALLER);
	public static final Metadata.Key<String> MDKey_ClientIP = Metadata.Key.of("x-client-ip", Metadata.ASCII_STRING_MARSHALLER);
	public static final Metadata.Key<String> MDKey_ClientAppName = Metadata.Key.of("x-client-app-name", Metadata.ASCII_STRING_MARSHALLER);
	public static final Metadata.Key<String> MDKey_ChildId = Metadata.Key.of("x-cat-child-id", Metadata.ASCII_STRING_MARSHALLER);
	public static final Metadata.Key<String> MDKey_RootMessageId = Metadata.Key.of("x-cat-root-message-id", Metadata.ASCII_STRING_MARSHALLER);
	public static final Metadata.Key<String> MDKey_MessageId = Metadata.Key.of("x-cat-message-id", Metadata.ASCII_STRING_MARSHALLER);

	// The message may hold any text, so it travels as UTF-8 bytes.
	private static final Metadata.BinaryMarshaller<String> UTF8_MARSHALLER = new Metadata.BinaryMarshaller<String>() {
		@Override
		public byte[] toBytes(String value) {
			return value.getBytes(Charset.forName("UTF-8"));
		}

		@Override
		public String parseBytes(byte[] serialized) {
			return new String(serialized, Charset.forName("UTF-8"));
		}
	};

	/**
	 * gRPC requires keys with a binary marshaller to end in "-bin". Code and message go through
	 * the UTF-8 marshaller, while class name and flag stay ASCII.
	 */
	public static final Metadata.Key<String> MDKey_ErrorCode = Metadata.Key.of("x-error-code-bin", UTF8_MARSHALLER);
	public static final Metadata.Key<String> MDKey_ErrorMsg = Metadata.Key.of("x-error-msg-bin", UTF8_MARSHALLER);
	public static final Metadata.Key<String> MDKey_ErrorClass = Metadata.Key.of("x-error-class", Metadata.ASCII_STRING_MARSHALLER);
	public static final Metadata.Key<String> MDKey_IsBusinessErr = Metadata.Key.of("x-error-business", Metadata.ASCII_STRING_MARSHALLER);

	/**
	 * Code, message, class and business flag of the exception; absent values are left out.
	 */
	public static Metadata getMetadataFromException(Exception e) {
		Metadata metadata = new Metadata();
		// The code is added only for a BaseRuntimeException with a non-null code, and the message
		// only when it is non-null, because Metadata.put rejects null values.
		if (e instanceof BaseRuntimeException && ((BaseRuntimeException) e).getErrorCode() != null) {
			metadata.put(MDKey_ErrorCode, ((BaseRuntimeException) e).getErrorCode());
		}
		if (e.getMessage() != null) {
			metadata.put(MDKey_ErrorMsg, e.getMessage());
		}
		metadata.put(MDKey_ErrorClass, e.getClass().getName());
		// Stored as the text "true" or "false".
		metadata.put(MDKey_IsBusinessErr, Boolean.toString(e instanceof BusinessRuntimeException));
		return metadata;
	}

	public static String getExceptionStringFromMetadata(Metadata metadata) {
		// Absent keys print as null, e.g.
		// "code:null,msg:boom,class:java.lang.RuntimeException,isBusinessErr:false".
		return "code:" + metadata.get(MDKey_ErrorCode) + ",msg:" + metadata.get(MDKey_ErrorMsg)
				+ ",class:" + metadata.get(MDKey_ErrorClass) + ",isBusinessErr:" + metadata.get(MDKey_IsBusinessErr);
	}

	/**
	 * Same elements whatever the order; null counts as empty.
	 */
	public static <T> boolean equalsList(List<T> a, List<T> b) {
		List<T> x = a == null ? Collections.<T>emptyList() : a;
		List<T> y = b == null ? Collections.<T>emptyList() : b;
		// Equal sizes plus containsAll in both directions: [a,b] matches [b,a]. How often a
		// repeated element occurs is not compared, so [a,a,b] also matches [a,b,b].
		return x.size() == y.size() && x.containsAll(y) && y.containsAll(x);
	}
}
