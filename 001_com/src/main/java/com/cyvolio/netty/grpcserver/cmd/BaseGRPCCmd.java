/*
 * Bridges HTTP command results and protobuf messages for gRPC handlers. mergeBuilderByHTTP gets a
 * reply through the inherited getHTTPMethodResultWithCookie and trims any text around the JSON
 * object. When rtn is 0 it merges the data field into a protobuf builder; otherwise it throws a
 * BusinessRuntimeException. It also offers Protostuff serialization with cached per-class schemas
 * and a protobuf-to-POJO conversion through JSON.
 */
package com.cyvolio.netty.grpcserver.cmd;

import com.dyuproject.protostuff.LinkedBuffer;
import com.dyuproject.protostuff.ProtostuffIOUtil;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.runtime.RuntimeSchema;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessageV3;
import com.googlecode.protobuf.format.JsonFormat;
import com.cyvolio.common.util.XLRuntimeException;
import com.cyvolio.netty.exception.BusinessRuntimeException;
import com.cyvolio.netty.httpserver.cmd.BaseCmd;
import com.cyvolio.netty.httpserver.model.CookieInfo;
import com.cyvolio.netty.soaserver.cmd.BaseSOACmd;
import com.cyvolio.netty.util.Log;

import java.util.Map;

import org.jboss.netty.util.internal.ConcurrentHashMap;
import org.slf4j.Logger;

public class BaseGRPCCmd extends BaseSOACmd {
	
	private static Logger logger = Log.getLogger(BaseGRPCCmd.class.getName());

	public final static BaseGRPCCmd INSTANCE = new BaseGRPCCmd();
	
	private JsonFormat protoJson = new JsonFormat();
	private Gson gson = new Gson();
	
	/**
	 * Caches one runtime schema per class, because building a schema walks the class by reflection
	 * and reusing it avoids rebuilding it on each call.
	 */
	private Map<Class<?>, Schema<?>> protostuffSchema = new ConcurrentHashMap<Class<?>, Schema<?>>();

	public BaseGRPCCmd() {
	}
	
	/**
	 * 默认创建Builder方法  
	 * 
	 * @param builder
	 * @throws Exception
	 */
	public void mergeBuilderByHTTP(GeneratedMessageV3.Builder<?> builder, BaseCmd httpCmd, String methodName,Map<String, String> param) throws Exception {
		mergeBuilderByHTTP(builder, httpCmd, methodName, param, null);
	}
	
	public void mergeBuilderByHTTP(GeneratedMessageV3.Builder<?> builder, BaseCmd httpCmd, String methodName,Map<String, String> param,CookieInfo cookieInfo) throws Exception {
		JsonObject jsonObject = getHTTPMethodJsonObjectWithCookie(httpCmd, methodName, param, cookieInfo);
		if(jsonObject != null){
			// The reply holds rtn as the code and data as either the payload object or an error
			// text. For example, {"rtn":3,"data":"bad"} throws with errorCode "3" and message
			// "bad".
			int code = jsonObject.get("rtn").getAsInt();
			
			if(code == 0){
				String str = jsonObject.get("data").toString();
				// data is turned back into JSON text so JsonFormat can parse it into the builder's
				// fields.
				protoJson.merge(str, ExtensionRegistry.getEmptyRegistry(), builder);
			}else{
				String msg = jsonObject.get("data").getAsString();
				throw new BusinessRuntimeException(code + "",msg);
			}
		}else{
			throw new XLRuntimeException("jsonObject为空");
		}
	}
	
	public JsonObject getHTTPMethodJsonObjectWithCookie(BaseCmd httpCmd, String methodName,Map<String, String> param,CookieInfo cookieInfo) throws Exception{
		JsonObject jsonObject = null;
		
		Object resultMsg = getHTTPMethodResultWithCookie(httpCmd, methodName, param, cookieInfo);
		if(resultMsg != null){
			String resultMsgStr = resultMsg.toString().trim();
			
			// Strips a wrapper around the JSON by dropping everything before the first '{' and the
			// final character, so cb({"rtn":0}) becomes {"rtn":0}. If no '{' occurs, indexOf
			// yields -1 and substring throws.
			if(!resultMsgStr.startsWith("{")){
				resultMsgStr = resultMsgStr.substring(resultMsgStr.indexOf("{"),resultMsgStr.length()-1);
			}
			
			jsonObject = new JsonParser().parse(resultMsgStr).getAsJsonObject();
		}
		
		return jsonObject;
	}
	
	public <T> byte[] serializeProtobuf(T obj) {
	    @SuppressWarnings("unchecked")
	    Class<T> cls = (Class<T>) obj.getClass();
	    // A fresh buffer is made for each call and cleared in finally, because a LinkedBuffer must
	    // not be shared between concurrent serializations.
	    LinkedBuffer buffer = LinkedBuffer.allocate(LinkedBuffer.DEFAULT_BUFFER_SIZE);
	    try {
	        Schema<T> schema = getProtostuffSchema(cls);
	        return ProtostuffIOUtil.toByteArray(obj, schema, buffer);
	    } catch (Exception e) {
	        throw new IllegalStateException(e.getMessage(), e);
	    } finally {
	        buffer.clear();
	    }
	}
	
	public <T> T deserializeProtobuf(GeneratedMessageV3 request,Class<T> cls) {
		// Converts through JSON text: JsonFormat prints the message and Gson maps matching field
		// names onto cls.
		return gson.fromJson(protoJson.printToString(request), cls);
	}

	
	@SuppressWarnings("unchecked")
	private <T> Schema<T> getProtostuffSchema(Class<T> cls) {
	    Schema<T> schema = (Schema<T>) protostuffSchema.get(cls);
	    
	    if (schema == null) {
	        schema = RuntimeSchema.createFrom(cls);
	        if (schema != null) {
	        	protostuffSchema.put(cls, schema);
	        }
	    }

	    return schema;
	}

}
