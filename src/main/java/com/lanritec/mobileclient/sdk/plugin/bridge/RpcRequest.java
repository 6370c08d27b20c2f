/*
 * Describes an RPC call as a constructor name and an argument list; the nested factory combines
 * them, labelled "ctor" and "args", through s.a and c0.i into a JavaScriptValue message.
 */
package com.lanritec.mobileclient.sdk.plugin.bridge;

import f.s;
import f.x.c0;

import com.lanritec.mobileclient.sdk.js.JavaScriptValue;

import java.util.List;

public interface RpcRequest {

  String getCtor();

  List<Object> getArgs();

  final class RpcRequestFactory {

    public static JavaScriptValue toRpcMessage(RpcRequest rpcRequest) {
      return new JavaScriptValue(
          c0.i(s.a("ctor", rpcRequest.getCtor()), s.a("args", rpcRequest.getArgs())));
    }
  }
}
