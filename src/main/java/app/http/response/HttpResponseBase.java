/*
 * Declares the parts of an HTTP response that subclasses supply: content, call, request and
 * response times, status and headers.
 */
package app.http.response;

import coroutines.NoticeCoroutineScope;

import app.config.ConfigItem;
import app.config.ConfigProvider;
import app.config.HttpHeaders;

import call.CallContext;

import date.GmtDate;

public abstract class HttpResponseBase implements ConfigProvider, NoticeCoroutineScope {
   public abstract io.ktor.utils.io.f_2 getContent();

   public abstract CallContext getCall();

   public abstract GmtDate getRequestTime();

   public abstract GmtDate getResponseTime();

   public abstract ConfigItem getStatus();

   public abstract HttpHeaders getHeaders();

   @Override
   public String toString() {
      // The URL comes from the request that RequestAccessor links to this response, giving
      // "HttpResponse[url, status]".
      return "HttpResponse[" + RequestAccessor.requestOf(this).getUrl() + ", " + this.getStatus() + "]";
   }
}
