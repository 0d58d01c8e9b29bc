package cz.obrirel.anuc.frpc;

import cz.obrirel.anuc.CallHandler;

/**
 * Handler of an asynchronous FRPC call made by Frpc.callAsync.
 */
public abstract class FrpcCallHandler<T> extends CallHandler<FrpcResponseData, T> {
}
