/*
 * Posts request bodies over HTTP for the push and location code through one lazily built
 * singleton, which shares one lazily built Apache HttpClient among all callers. doPost sends the
 * session token as a PHPSESSID cookie and turns each outcome, other than a null token, into a
 * string: the body on 200, or a text starting with "error:" otherwise.
 */
package io.dcloud.business;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.util.EntityUtils;

public class CustomerHttpClient1 {
	private static CustomerHttpClient1 instance = null;
	// HttpClient对象
	private HttpClient sharedHttpClient = null;
	/**
	 * Lazily creates the one instance. It is synchronized so that threads calling at the same time
	 * all get the same object.
	 */
	public synchronized static CustomerHttpClient1 getInstance() {
		if (instance == null) {
			instance = new CustomerHttpClient1();
		}
		return instance;
	}

	private CustomerHttpClient1() {

	}
	/**
	 * Returns null without sending anything when token is null. Otherwise it returns the response
	 * body only for status 200, "error:<code>" for any other status (for example "error:404"), and
	 * "error:<message>" when execution throws. Callers therefore check the prefix instead of
	 * catching exceptions.
	 */
	public String doPost(String url, HttpEntity entity, String token) {
		if(token==null) return null;
		String postResult = null;
		// 发送POST请求
		HttpClient httpclient = getHttpClient();
		HttpPost httpRequest = new HttpPost(url);
		try {
			httpRequest.setEntity(entity);
			httpRequest.setHeader("Cookie", "PHPSESSID="+token);
			
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			//取得返回状态码
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				postResult = EntityUtils.toString(httpResponse.getEntity());
			} else {
				postResult = "error:" + statusCode;
				// The body of a non-200 reply is consumed so that its pooled connection is
				// released and can be reused.
				EntityUtils.consume(httpResponse.getEntity());
			}
		} catch (ClientProtocolException e) {
			if(e!=null){
				e.printStackTrace();
				postResult = "error:" + e.getMessage();
			}
		} catch (IOException e) {
			if(e!=null){
				e.printStackTrace();
				postResult = "error:" + e.getMessage();
			}
		} catch (Exception e) {
			if(e!=null){
				e.printStackTrace();
				postResult = "error:" + e.getMessage();
			}
		}finally{
			// Closes the request's own entity stream after the call, whatever the outcome.
			// Failures here are only printed and leave postResult unchanged.
			if(httpRequest!=null&&httpRequest.getEntity()!=null)
			try {
				httpRequest.getEntity().getContent().close();
			} catch (IllegalStateException e) {
				if(e!=null)
				e.printStackTrace();
			} catch (IOException e) {
				if(e!=null)
				e.printStackTrace();
			}
		}
		return postResult;
	}
	/**
	 * Synchronized, so concurrent first calls still create only one client. Its pooled connection
	 * manager lets callers on several threads post at once.
	 */
	private synchronized HttpClient getHttpClient(){
		if (sharedHttpClient == null) {
			sharedHttpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
		}
		return sharedHttpClient;
	}
}
