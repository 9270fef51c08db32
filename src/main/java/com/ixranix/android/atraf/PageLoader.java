/*
 * Fetches text, XML and images over HTTP and turns an XML reply into a list of records, each a map
 * from element name to text. A record opens at an element whose local name equals startObjElement,
 * and later element text fills the newest record; when nonRecordData is set, text before the first
 * record goes into nrData instead. The request helpers share one cookie store through
 * CookieManager, setting the stored cookie on a request before it connects and saving reply
 * cookies afterwards, but only while currentActivity is set. The AsyncTask classes run these
 * blocking calls on a background thread, and getJSONString writes parsed records back out as a
 * JSON array.
 */
package com.ixranix.android.atraf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PageLoader {
	/**
	 * Kept so stopParsing can reset the parser.
	 */
	public SAXParser xmlParser;
	/**
	 * Records in document order; getData, setData and getJSONString all index into this list.
	 */
	public ArrayList<HashMap<String,Object>> elementsObj;
	/**
	 * Local name that opens a new record, compared exactly and case-sensitively.
	 */
	public String startObjElement="";
	/**
	 * While true, all element text goes to nrData; the first record start clears it and parsing
	 * never sets it again.
	 */
	public boolean nonRecordData;
	public HashMap<String,Object> nrData;	//Non-record Data
	/**
	 * Shared by every asyncImgLoad task: raised when a load starts and lowered when it ends, so it
	 * counts loads in progress.
	 */
	public static int asyncImgLoadInstances = 0;
	/**
	 * Cookie reading and storing are skipped while this is null.
	 */
	public static Activity currentActivity=null;

	/**
	 * params[0] is a map holding target_url, method and start_element. Every entry still in the
	 * map after method and start_element are removed, including target_url and any collect_nrdata,
	 * is posted as a form field when the method is not GET.
	 */
	public static class asyncParse extends AsyncTask<Object,String,PageLoader> {
		protected PageLoader doInBackground(Object...params) 
		{
			@SuppressWarnings("unchecked")
			HashMap<String,Object> dict=(HashMap<String,Object>) params[0];
			String target_url=(String) dict.get("target_url");
			// If method is missing, compareToIgnoreCase throws, the catch swallows it and null is
			// returned.
			String method=(String) dict.remove("method");
			String start_element=(String) dict.remove("start_element");
			PageLoader pgLoader=null;

			InputStream is;
			try {
				if (method.compareToIgnoreCase("get")==0) {
					is=getSyncGetStream(target_url);
				}
				else {
					is=getSyncPostStream(target_url, dict);
				}
				// A failed request gives a null stream: ParseXml swallows the resulting exception,
				// is.close() then throws into the empty catch, and a PageLoader with zero records
				// is returned.
				pgLoader = new PageLoader(start_element);
				// Only the key's presence counts; any non-null value turns collection on.
				if (dict.get("collect_nrdata")!=null) {
					pgLoader.nonRecordData = true;
					pgLoader.nrData = new HashMap<String,Object>();
				}
				pgLoader.ParseXml(is);
				is.close();				
			} catch (Exception e) { }
			return pgLoader;
		}		
	}

	/**
	 * Inner class, so it needs a PageLoader instance. After target_url is removed, an empty map
	 * means GET and any remaining entries are posted as form fields.
	 */
	public class asyncLoader extends AsyncTask<Object,String,String> {
		HashMap<String,Object> returnParams;
		protected String doInBackground(Object...params) {
			@SuppressWarnings("unchecked")
			HashMap<String,Object> postDict=(HashMap<String,Object>) params[0];
			String target_url=(String) postDict.get("target_url");
			postDict.remove("target_url");
			returnParams = new HashMap<String,Object>();
			// Only the GET path records responseCode in returnParams.
			if (postDict.size()==0) return sendSyncGet(returnParams, target_url);
			else return sendSyncPost(target_url,postDict);
		}
		/**
		 * Returns 0 when no code was recorded, as after any POST or a failed GET.
		 */
		public int getResponseCode() {
			int resp=0;
			if (returnParams.containsKey("responseCode") && returnParams.get("responseCode")!=null) {
				resp = (Integer)returnParams.get("responseCode");
			}
			return resp;
		}
	}

	/**
	 * startObjElement stays "" here.
	 */
	public PageLoader() {
		elementsObj = new ArrayList<HashMap<String,Object>>();
	}

	public PageLoader(String startObjElement) {
		this.startObjElement = startObjElement;
		elementsObj = new ArrayList<HashMap<String,Object>>(); 
	}
	public int getCount() {
		return elementsObj.size();
	}
	/**
	 * Accepts a String or an InputStream. Parse errors are swallowed, so records built before the
	 * error are kept.
	 */
	public void ParseXml(Object xmlObject) {
		try {
			SAXParserFactory pfact = SAXParserFactory.newInstance();
			// With namespaces on, startElement receives the unprefixed localName that records are
			// keyed by.
			pfact.setNamespaceAware(true);
			// Do not resolve external entities
			try {
				// setFeature throws if the parser lacks a feature; that is ignored and parsing
				// goes ahead.
				pfact.setFeature("http://xml.org/sax/features/external-general-entities", false);
				pfact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
			}
			xmlParser = pfact.newSAXParser();
			DefaultHandler parserHandlerBase = new DefaultHandler() {
				// Name of the innermost open element. Any end tag resets it to "", so parent text
				// that follows a closed child is dropped.
				String currentElement = "";
				@Override
				public void characters(char[] ch, int start, int length)
						throws SAXException {
					String str;
					// SAX may split one text node across several calls, which is why text is
					// appended rather than replaced.
					String data = new String(ch, start, length);
					if (nonRecordData) {
						if (currentElement.length()>0) {
							// Repeated text is joined with commas: <a>x</a><a>y</a> gives a =
							// "x,y".
							if (nrData.get(currentElement)==null) nrData.put(currentElement,data);
							else nrData.put(currentElement,nrData.get(currentElement)+","+data);
						}
					}
					else if (currentElement.compareTo(startObjElement)!=0 && currentElement.length()>0 &&
							elementsObj.size()>0) {
						HashMap<String,Object> obj = elementsObj.get(elementsObj.size()-1);
						if (data.getClass()==String.class) {
							str = data;
							// Repeated child elements in one record concatenate with no separator:
							// <t>a</t><t>b</t> gives t = "ab".
							if (obj.get(currentElement)!=null) {
								str = obj.get(currentElement)+str;
							}
							data = str;
						}
						obj.put(currentElement, data);
					}
				}
				@Override
				public void endDocument() throws SAXException {
				}
				@Override
				public void endElement(String uri, String localName, String qName)
						throws SAXException {
					currentElement="";
				}
				@Override
				public void ignorableWhitespace(char[] ch, int start, int length)
						throws SAXException {
				}
				@Override
				public void processingInstruction(String target, String data)
						throws SAXException {
				}
				@Override
				public void setDocumentLocator(Locator locator) {
				}
				@Override
				public void startDocument() throws SAXException {
				}
				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes attributes)
								throws SAXException {
					currentElement = localName;
					// Every element with this name appends a new empty map, including one nested
					// inside another record.
					if (currentElement.compareTo(startObjElement)==0) {
						elementsObj.add(new HashMap<String,Object>());
						// Once a record starts, nrData collection stops for the rest of the
						// document.
						nonRecordData = false;
					}
				}
			};
			// getBytes encodes with the platform default charset.
			if (xmlObject.getClass()==String.class) {
				xmlParser.parse(new ByteArrayInputStream(((String)xmlObject).getBytes()), parserHandlerBase);
			}
			else {
				xmlParser.parse((InputStream)xmlObject,parserHandlerBase);				
			}
		} catch (SAXException e) {	
		} catch (Exception e) {
		}
	}
	/**
	 * Clears collected records; nrData is left unchanged.
	 */
	public void stopParsing() {
		if (xmlParser!=null) xmlParser.reset();
		if (elementsObj != null && elementsObj.size()>0) elementsObj.clear();
	}
	/**
	 * Throws IndexOutOfBoundsException for a bad index, unlike the two-argument getData.
	 */
	public HashMap<String,Object> getData(int index) {
		return elementsObj.get(index);
	}
	/**
	 * A null obj removes the key; an out-of-range index is ignored.
	 */
	public void setData(int index, String elementName, Object obj) {
		if (index>=0 && index<elementsObj.size()) {
			if (obj==null && elementsObj.get(index).containsKey(elementName)) elementsObj.get(index).remove(elementName);
			else elementsObj.get(index).put(elementName,obj);
		}
	}
	/**
	 * Returns "" for an out-of-range index, and null when the record lacks the element.
	 */
	public Object getData(int index, String elementName) {
		Object ret;
		if (index<0) ret = "";
		else if (index>=elementsObj.size()) ret = "";
		else ret = elementsObj.get(index).get(elementName);
		return ret;
	}
	/**
	 * Values must be Strings. Keys are sent unencoded and every pair ends with "&": {a:"1", b:"x
	 * y"} gives "a=1&b=x+y&", in HashMap iteration order. Returns null on any failure; the caller
	 * closes the stream.
	 */
	public static InputStream getSyncPostStream(String urlStr,HashMap<String,Object> postDict) {
		InputStream is = null;
		OutputStream os;
		try {
			String postBody="";
			String fieldName="";
			Iterator<String> postIterator;
			for (postIterator=postDict.keySet().iterator();postIterator.hasNext();) {
				fieldName = postIterator.next();
				postBody += fieldName+"="+URLEncoder.encode((String)postDict.get(fieldName), "UTF-8")+"&";
			}
			URL url = new URL(urlStr);
			HttpURLConnection urlConnection;
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			// Connecting and each read may each take up to five seconds.
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(5000);
			// Asks the server for an uncompressed body.
			urlConnection.setRequestProperty("Accept-Encoding", "identity");
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("Content-Length",""+postBody.getBytes().length);			
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setChunkedStreamingMode(0);
			// The stored cookie goes with the request headers, which leave when the body is opened.
			if (currentActivity!=null) sendStoredCookie(urlConnection);
			os = new BufferedOutputStream(urlConnection.getOutputStream());
			os.write(postBody.getBytes());
			os.flush();
			os.close();
			storeCookies(urlConnection);
			is = new BufferedInputStream(urlConnection.getInputStream());
		} catch (Exception e) { }
		return is;
	}
	/**
	 * Returns the reply body as text. On failure the exception text is appended instead, so an
	 * error yields a non-empty string, not null.
	 */
	public static String sendSyncPost(String urlStr,HashMap<String,Object> postDict) {
		HttpURLConnection urlConnection;
		OutputStream os;
		InputStream is;
		StringBuffer respString;

		urlConnection = null;
		respString = new StringBuffer(256);

		try {
			String postBody="";
			String fieldName="";
			Iterator<String> postIterator;
			for (postIterator=postDict.keySet().iterator();postIterator.hasNext();) {
				fieldName = postIterator.next();
				postBody += fieldName+"="+URLEncoder.encode((String)postDict.get(fieldName), "UTF-8")+"&";
			}
			URL url = new URL(urlStr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(5000);
			urlConnection.setRequestProperty("Accept-Encoding", "identity");
			urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("Content-Length",""+postBody.getBytes().length);			
			urlConnection.setUseCaches(false);
			urlConnection.setDoOutput(true);
			urlConnection.setChunkedStreamingMode(0);
			if (currentActivity!=null) sendStoredCookie(urlConnection);
			os = urlConnection.getOutputStream();
			os.write(postBody.getBytes());
			os.flush();
			storeCookies(urlConnection);

			is = urlConnection.getInputStream();

			readText(is, respString);
		} catch (Exception e) { 
			respString.append(e.toString());
			Log.d("MSG", "PageLoader: "+e.toString());
		} finally {
			try {
				// If the URL was malformed, urlConnection is still null; disconnect then throws,
				// and that exception's text is appended after the first one.
				urlConnection.disconnect();
			} catch (Exception e) {
				respString.append(e.toString());
				Log.d("MSG", "PageLoader "+e.toString());
			}
		}
		return respString.toString();
	}

	/**
	 * Single domain key under which every cookie is read and written.
	 */
	private static final String cookieSrc = ".listings.example";

	/** Sets the cookie stored under cookieSrc on a request that has not connected yet. */
	static void sendStoredCookie(HttpURLConnection urlConnection) {
		// getCookie gives null when nothing is stored.
		String sendCookie = CookieManager.getInstance().getCookie(cookieSrc);
		if (sendCookie!=null && sendCookie.length()>0) {
			// Setting a property on a connected request throws IllegalStateException, which is
			// swallowed, so the call does nothing then.
			try { urlConnection.setRequestProperty("cookie", sendCookie); } catch (IllegalStateException e) { }
		}
	}

	/** Appends the rest of is to respString as text in the default charset. */
	static void readText(InputStream is, StringBuffer respString) throws IOException {
		// Decodes with the platform default charset, 256 chars per read.
		Reader reader = new InputStreamReader(is);
		char[] data = new char[256];
		for (int numChars; (numChars = reader.read(data)) != -1; ) respString.append(data, 0, numChars);
	}

	/** All the bytes left in is, however many each read gives. */
	public static byte[] readBytes(InputStream is) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buff = new byte[8192];
		for (int n; (n = is.read(buff)) != -1; ) bytes.write(buff, 0, n);
		return bytes.toByteArray();
	}

	/**
	 * Does nothing until currentActivity is set. Every cookie is stored under the fixed domain
	 * cookieSrc, whatever host was contacted.
	 */
	public static void storeCookies(HttpURLConnection urlConnection) {
		if (PageLoader.currentActivity!=null) {
			try {
				StringBuffer cookies = new StringBuffer();
				CookieManager cm = CookieManager.getInstance();
				// Cookie acceptance is switched on at every call.
				cm.setAcceptCookie(true);
				// A POST is connected here: it set its cookie before sending its body.
				sendStoredCookie(urlConnection);

				// getHeaderFields connects the request if needed, so a GET sends the cookie set
				// just above. The list is looked up under the exact key "set-cookie".
				List<String> rawCookies = urlConnection.getHeaderFields().get("set-cookie");
				if (rawCookies!=null) {
					for (int i=0;i<rawCookies.size();i++) {
						cm.setCookie(cookieSrc, rawCookies.get(i));
					}
				}
				// CookieManager.flush exists only from API 23, so older versions skip writing
				// cookies to storage here.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					cm.flush();
				}
			} catch (Exception e) {	}
		}

	}

	/**
	 * No timeouts are set here. storeCookies connects first, and null is returned on failure.
	 */
	public static InputStream getSyncGetStream(String urlStr) {
		InputStream is = null;
		try {
			URL url = new URL(urlStr);
			HttpURLConnection urlConnection;
			urlConnection = (HttpURLConnection) url.openConnection();
			storeCookies(urlConnection);
			is = new BufferedInputStream(urlConnection.getInputStream());
		} catch (Exception e) { }
		return is;		
	}
	/**
	 * On failure this only logs and returns whatever text was read, possibly "".
	 */
	public static String sendSyncGet(HashMap<String,Object> returnParams,String urlStr) {
		HttpURLConnection urlConnection;
		InputStream is;
		StringBuffer respString;
		urlConnection = null;
		respString = new StringBuffer(256);
		try {
			URL url = new URL(urlStr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(5000);
			urlConnection.setRequestProperty("Connection", "Keep-Alive");

			storeCookies(urlConnection);

			is = new BufferedInputStream(urlConnection.getInputStream());
			readText(is, respString);
			// A status of 400 or above makes getInputStream throw, so no code is stored and
			// getResponseCode reports 0.
			if (returnParams!=null) returnParams.put("responseCode", new Integer(urlConnection.getResponseCode()));
		} catch (Exception e) { 
			Log.d("MSG", "PageLoader: "+e.toString());
		} finally {
			if (urlConnection!=null) urlConnection.disconnect();
		}
		return respString.toString();
	}
	/**
	 * Same as the overload above, but records no response code.
	 */
	public static String sendSyncGet(String urlStr) {
		HttpURLConnection urlConnection;
		InputStream is;
		StringBuffer respString;
		urlConnection = null;
		respString = new StringBuffer(256);
		try {
			URL url = new URL(urlStr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(5000);
			urlConnection.setRequestProperty("Connection", "Keep-Alive");

			storeCookies(urlConnection);

			is = new BufferedInputStream(urlConnection.getInputStream());
			readText(is, respString);
		} catch (Exception e) { 
			Log.d("MSG", "PageLoader: "+e.toString());
		} finally {
			if (urlConnection!=null) urlConnection.disconnect();
		}
		return respString.toString();
	}
	/**
	 * Cookies are handled only after getInputStream has connected. The body is read one byte at a
	 * time, copying into a new buffer one byte larger each time. Returns null on failure.
	 */
	public static String sendSyncGet_OLD(String urlStr) {
		HttpURLConnection urlConnection = null;
		String respString = null;
		try {
			URL url = new URL(urlStr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(5000);
			urlConnection.setRequestProperty("Connection", "Keep-Alive");

			InputStream is = urlConnection.getInputStream();

			storeCookies(urlConnection);

			ByteBuffer bb = ByteBuffer.allocate(1);
			ByteBuffer newBb;
			int read;
			byte byteRead;
			int indx=0;
			for (;true;) {
				read = is.read();
				if (read==-1) break;
				byteRead = (byte) read;
				bb.put(indx,byteRead);
				indx++;
				newBb = ByteBuffer.allocate(indx+1);
				newBb.put(bb.array());
				bb = newBb;
			}
			respString = new String(bb.array());
		} catch (Exception e) { 
			Log.d("MSG", "PageLoader: "+e.toString());
		} finally {
			if (urlConnection!=null) urlConnection.disconnect();
		}
		return respString;
	}

	/**
	 * params[0] is the image URL. Returns null on any failure, including running out of memory.
	 */
	public static class asyncImgLoad extends AsyncTask<Object,String,Drawable> {
		protected Drawable doInBackground(Object...params) {
			URL url;
			HttpURLConnection urlConnection;
			InputStream in;
			String urlString;
			Drawable imgDrawable;
			// The catches below let control reach the decrement after a failed load.
			asyncImgLoadInstances++;
			urlString = (String)params[0];

			url = null;
			urlConnection = null;
			in = null;
			imgDrawable = null;

			try {
				url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection();
				in = new BufferedInputStream(urlConnection.getInputStream());
				imgDrawable = Drawable.createFromStream(in, urlString);
				in.close();
				urlConnection.disconnect();
			} catch (OutOfMemoryError e) {
			} catch (NullPointerException e) {
			} catch (Exception e) {
			} finally {
				try {
					if (in!=null) in.close();
				} catch (IOException e) {
				}
				if (urlConnection!=null) urlConnection.disconnect();
			}
			asyncImgLoadInstances--;
			return imgDrawable;
		}
	}
	/**
	 * Every stored value must be a String. Null values are skipped, and keys follow HashMap order:
	 * one record {title:"A"} gives [{"title":"A"}], and no records give "[]".
	 */
	public static String getJSONString(PageLoader pgLoader) {
		String val;
		boolean first;
		StringBuilder jsonStr = new StringBuilder();
		Object[] keys;
		jsonStr.append("[");
		for (int i=0;i<pgLoader.getCount();i++) {
			if (i>0) jsonStr.append(",");
			jsonStr.append("{");
			keys = (pgLoader.elementsObj.get(i)).keySet().toArray();
			first = true;
			for (Object key:keys) {
				val = (String) pgLoader.elementsObj.get(i).get(key);
				if (val != null) {
					if (!first) jsonStr.append(",");
					jsonStr.append("\""+key+"\":\""+val+"\"");
					first = false;
				}
			}
			jsonStr.append("}");
		}
		jsonStr.append("]");
		return jsonStr.toString();
	}
}
