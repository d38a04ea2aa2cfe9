/*
 * Sends GET, URL-encoded form POST and multipart POST requests and returns the response body as
 * UTF-8 text. Each public method opens a fresh connection through open, writes and closes any
 * body, then passes the connection to read, which checks the status, reads the body and
 * disconnects.
 */
package com.seltavia.staffs.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

/**
 * 网络请求：GET、表单 POST、带文件的 multipart POST，返回响应内容（UTF-8）
 */
public class HttpUtils {

	/**
	 * Both timeouts are in milliseconds, so connecting and each blocking read give up after five
	 * seconds.
	 */
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 5000;
	private static final String CHARSET = "UTF-8";

	public static String get(String url) throws Exception {
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("GET");
		return read(conn);
	}

	/** 参数按 UTF-8 表单编码，null 值发送为空串 */
	public static String post(String url, Map<String, ?> params) throws Exception {
		StringBuilder body = new StringBuilder();
		if (params != null) {
			// Pairs follow the map's iteration order; URLEncoder turns a space into '+', so {"a
			// b": null} becomes "a+b=".
			for (Map.Entry<String, ?> entry : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=')
						.append(URLEncoder.encode(text(entry.getValue()), CHARSET));
			}
		}
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
		// getOutputStream connects, so every request property must be set before it; the body is
		// closed before read asks for the response.
		OutputStream out = conn.getOutputStream();
		try {
			out.write(body.toString().getBytes(CHARSET));
		} finally {
			out.close();
		}
		return read(conn);
	}

	/** multipart/form-data 上传，文件字段名为 files 的键 */
	public static String postAndUploadFile(String url, Map<String, String> params, Map<String, File> files)
			throws Exception {
		// The boundary is "----" plus the 32 hex digits of a random UUID with its dashes removed.
		String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		try {
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					// Each text part starts with "--" and the boundary, then its header, a blank
					// line, the value and CRLF.
					write(out, "--" + boundary + "\r\n"
							+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n"
							+ text(entry.getValue()) + "\r\n");
				}
			}
			if (files != null) {
				for (Map.Entry<String, File> entry : files.entrySet()) {
					File file = entry.getValue();
					write(out, "--" + boundary + "\r\n"
							+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
							+ file.getName() + "\"\r\n"
							+ "Content-Type: application/octet-stream\r\n\r\n");
					InputStream in = new FileInputStream(file);
					try {
						// The file stream is closed even when copying fails; the exception then
						// leaves through the outer finally, which closes the request stream, and
						// read is never reached.
						copy(in, out);
					} finally {
						in.close();
					}
					write(out, "\r\n");
				}
			}
			// The closing delimiter, the boundary with a trailing "--", ends the multipart body.
			write(out, "--" + boundary + "--\r\n");
		} finally {
			out.close();
		}
		return read(conn);
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		return conn;
	}

	/** 读取响应内容；非 2xx 抛出 IOException */
	private static String read(HttpURLConnection conn) throws IOException {
		try {
			// getResponseCode sends any pending request and blocks until the status line arrives.
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " " + conn.getURL());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			return new String(out.toByteArray(), CHARSET);
		} finally {
			conn.disconnect();
		}
	}

	private static String text(Object value) {
		return value == null ? "" : String.valueOf(value);
	}

	private static void write(OutputStream out, String s) throws IOException {
		out.write(s.getBytes(CHARSET));
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
