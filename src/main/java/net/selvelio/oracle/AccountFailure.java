package net.selvelio.oracle;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLException;

final class AccountFailure extends IOException {
  final String code;
  AccountFailure(String method, Exception cause) {
    super("Account verification failed");
    code = method + "/" + (cause instanceof AccountFailure ? ((AccountFailure) cause).code
        : cause instanceof SocketTimeoutException ? "timeout" : cause instanceof SSLException ? "tls"
        : cause instanceof UnknownHostException ? "dns" : cause instanceof ConnectException ? "connect"
        : cause instanceof SocketException ? "socket" : cause instanceof GeneralSecurityException ? "signature"
        : cause instanceof IllegalStateException ? "state"
        : cause instanceof NullPointerException ? "state-race" : cause instanceof IOException ? "io" : "validation");
  }
  AccountFailure(int status) {
    super("Account request rejected");
    code = "http-" + (status < 100 || status > 599 ? 0 : status);
  }
}
