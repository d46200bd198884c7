/*
 * Client side of the SOA RPC: a JDK dynamic-proxy handler that turns calls on a service interface
 * into an RpcOutput, writes it as one JSON line over a new TCP socket to the host and port from
 * SOAServiceBase, and reads back a length-prefixed JSON RpcInput. The proxy entry builds the
 * request. invoke(RpcOutput) wraps the exchange in a Cat transaction and checks token, error and
 * success. sendRequestRetry repeats sendRequest on exceptions, and sendRequest does the socket I/O
 * and Cat tracing for each attempt.
 */
package com.cyvolio.netty.soaserver.client;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.spi.MessageTree;
import com.google.gson.Gson;
import com.cyvolio.netty.exception.BusinessRuntimeException;
import com.cyvolio.netty.soaserver.component.RpcInput;
import com.cyvolio.netty.soaserver.component.RpcOutput;
import com.cyvolio.netty.soaserver.component.SOAServiceBase;
import com.cyvolio.netty.soaserver.exception.SOAServerRuntimeException;
import com.cyvolio.netty.util.HttpUtil;
import com.cyvolio.netty.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public class InterfaceProxyBase implements InvocationHandler {
    private static final Logger log = Log.getLogger();
    private Class serviceInterface;
    private SOAServiceBase serviceBase;

    private Gson gson = new Gson();
    private final String charset_utf8 = "UTF-8";


    public InterfaceProxyBase(SOAServiceBase serviceBase, Class serviceInterface) {
        this.serviceBase = serviceBase;
        this.serviceInterface = serviceInterface;
    }


    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        // Only equals, hashCode and toString stay local; every other interface method becomes a
        // remote call, with its args attached using the service's sign key.
        if (!methodName.equals("equals") && !(methodName.equals("hashCode") || methodName.equals("toString"))) {
            log.debug(String.format("Netty框架.SOA.接口调用[InterfaceProxyBase.invoke],proxy:%s,method:%s,args:%s", proxy.getClass().getName(), method.getName(), this.gson.toJson(args)));
            RpcOutput rpcOutput = new RpcOutput();
            rpcOutput.setRpcObject(this.serviceInterface, method);
            rpcOutput.setMethodObjectArgs(args, this.serviceBase.getSignKey());
            return invoke(rpcOutput);
        }
        Object[] newArgs = null;

        if (args != null && args.length > 0) {
            newArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Object object = args[i];
                if (Proxy.isProxyClass(object.getClass())) {
                    newArgs[i] = object.getClass();
                } else {
                    newArgs[i] = object;
                }
            }
        }

        return method.invoke(proxy.getClass(), newArgs);
    }


    public Object invoke(RpcOutput rpcOutput) throws Exception {
        Object resultObj = null;

        log.debug(String.format("Netty框架.SOA.接口调用[InterfaceProxyBase.invoke],rpcOutput:%s", this.gson.toJson(rpcOutput)));

        // Caller IP and Cat domain are stamped once before any attempt, so every retry sends the
        // same values.
        rpcOutput.setIpAddress(HttpUtil.getLocalSampleIP());
        rpcOutput.setAppName(Cat.getManager().getDomain());

        Transaction t = Cat.newTransaction("PigeonCall", rpcOutput.getSimpleName());
        try {
            RpcInput rpcInput = sendRequestRetry(rpcOutput);
            if (rpcInput != null) {
                // The reply must carry a non-blank token equal to the request's; a missing or
                // different token raises SOAServerRuntimeException before any remote error or
                // result is looked at.
                if (!StringUtils.isNotBlank(rpcInput.getToken()) || !rpcInput.getToken().equals(rpcOutput.getToken())) {
                    throw new SOAServerRuntimeException("Token匹配错误，RpcOutput：" + rpcOutput.getName() + ";RpcInput：" + rpcInput.getName());
                }
                if (rpcInput.getError() != null && rpcInput.getError().getException() != null) {

                    // A remote exception carried in the reply is rethrown as is, then logged and
                    // classified by the catch blocks below.
                    throw rpcInput.getError().getException();
                }
                // When isSuccess is false and no exception came back, the result stays null; a
                // null rpcInput (async call or blank body) also yields null.
                if (rpcInput.getIsSuccess()) {
                    resultObj = rpcInput.getRetObj();
                }
            }
            t.setStatus(Transaction.SUCCESS);
        } catch (BusinessRuntimeException e) {

            log.warn("Netty框架.SOA客户端.请求告警.Code:" + e.getErrorCode() + "Msg:" + e.getMessage(), e);
            t.setStatus(Transaction.SUCCESS);
            throw e;
        } catch (SOAServerRuntimeException e) {

            log.error("Netty框架.SOA客户端.请求异常.Msg:" + e.getMessage(), e);
            t.setStatus(e);
            throw e;
        } catch (Exception e) {

            log.error("Netty框架.SOA客户端.请求异常.Msg:" + e.getMessage(), e);
            t.setStatus(e);
            throw e;
        } finally {
            t.complete();
        }
        return resultObj;
    }


    private RpcInput sendRequestRetry(RpcOutput rpcOutput) throws Exception {
        RpcInput rpcInput = null;
        int i = 0;

        // Makes at most retryCount + 1 attempts: with retryCount 2, failures at i = 1 and 2 are
        // logged and retried, and a failure at i = 3 is rethrown. A negative retryCount runs no
        // attempt and returns null.
        while (i <= rpcOutput.getRetryCount()) {
            try {
                i++;
                rpcInput = sendRequest(rpcOutput);
                break;
            } catch (Exception e) {

                log.error("Netty框架.SOA.发送请求重试[InterfaceProxyBase.sendRequestRetry].异常：i=" + i, e);
                if (i > rpcOutput.getRetryCount()) {
                    throw e;
                }
            }
        }
        return rpcInput;
    }


    private RpcInput sendRequest(RpcOutput rpcOutput) throws Exception {
        RpcInput rpcInput = null;
        if (rpcOutput != null) {
            Socket socket = null;
            try {
                String serviceHost = this.serviceBase.getServiceHost();
                int servicePort = this.serviceBase.getServicePort();


                // Each attempt opens its own socket and closes it in the finally block, so no
                // connection is reused between calls or retries.
                socket = new Socket(serviceHost, servicePort);
                // The configured value is applied as the socket read timeout; zero or a negative
                // value leaves blocking reads without a limit.
                if (this.serviceBase.getConnectionTimeout() > 0) {
                    socket.setSoTimeout(this.serviceBase.getConnectionTimeout());
                }

                MessageTree tree = Cat.getManager().getThreadLocalMessageTree();


                Cat.logEvent("PigeonCall.server", HttpUtil.getIP((InetSocketAddress) socket.getRemoteSocketAddress()));
                Cat.logEvent("PigeonCall.app", this.serviceBase.getAppName());
                Cat.logEvent("PigeonCall.port", String.valueOf(servicePort));
                // A child message id is logged as a RemoteCall event, and together with the root
                // and current ids from the thread's Cat tree it travels in the request.
                String childId = Cat.createMessageId();
                Cat.logEvent("RemoteCall", "", Transaction.SUCCESS, childId);

                rpcOutput.setRootMessageId(tree.getRootMessageId());
                rpcOutput.setMessageId(tree.getMessageId());
                rpcOutput.setChildMessageId(childId);

                OutputStream out = socket.getOutputStream();
                InputStream in = socket.getInputStream();

                String jsonObject = this.gson.toJson(rpcOutput);
                out.write((jsonObject + "\r\n").getBytes(charset_utf8));


                // Only an isAsynMethod value of exactly "false" waits for a reply; any other value
                // returns right after writing, leaving rpcInput null.
                if (rpcOutput.getIsAsynMethod().equals(Boolean.toString(false))) {

                    // response: 10-byte length header, then the JSON body
                    byte[] head = new byte[10];
                    new DataInputStream(in).readFully(head);
                    // The header is decoded with the platform default charset and parsed as a
                    // decimal integer; a non-numeric header makes parseInt throw
                    // NumberFormatException, which sendRequestRetry counts as a failed attempt.
                    String strLength = new String(head);
                    int length = Integer.parseInt(strLength);
                    if (length < 0) {
                        throw new IOException("invalid length:" + length);
                    }

                    // the body is collected as it arrives instead of being allocated up front from the header
                    ByteArrayOutputStream dataOut = new ByteArrayOutputStream(Math.min(length, 8192));
                    byte[] buffer = new byte[8192];
                    int readLength = 0;

                    while (readLength < length) {
                        // Each read asks for at most the buffer size or the bytes still owed, so
                        // it never reads past the body; a length of 20000 takes reads of up to
                        // 8192, 8192 and 3616 bytes.
                        int dataFollowLength = in.read(buffer, 0, Math.min(buffer.length, length - readLength));
                        // Stream end before length bytes arrive raises EOFException, which the
                        // retry loop handles like any other failure.
                        if (dataFollowLength < 0) {
                            throw new EOFException("length:" + length + ",readLength:" + readLength);
                        }
                        dataOut.write(buffer, 0, dataFollowLength);
                        readLength += dataFollowLength;
                        log.debug("Netty框架.SOA.发送请求[InterfaceProxyBase.sendRequest],length:" + length + ",readLength:" + readLength + ",dataFollowLength:" + dataFollowLength + ";dataFollowStr:" + new String(buffer, 0, dataFollowLength, charset_utf8));
                    }

                    byte[] data = dataOut.toByteArray();
                    String strData = new String(data, charset_utf8);
                    log.debug("Netty框架.SOA.发送请求[InterfaceProxyBase.sendRequest],length:" + strLength + ";Data:" + strData);

                    // A blank body leaves rpcInput null, which invoke accepts and turns into a
                    // null result.
                    if (StringUtils.isNotBlank(strData)) {
                        rpcInput = this.gson.fromJson(strData, RpcInput.class);
                    }

                } else {

                    log.debug("Netty框架.SOA.发送请求[InterfaceProxyBase.sendRequest],该方法为异步方法，无需等待接收返回值");
                }
            } catch (Exception e) {
                throw e;
            } finally {

                if (socket != null) {
                    socket.close();
                }
            }
        }
        return rpcInput;
    }


    public Class getServiceInterface() {
        return this.serviceInterface;
    }
}
