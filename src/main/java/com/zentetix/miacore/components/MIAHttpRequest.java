/*
 * Sends a configurable HTTP request and reports the outcome to other components as signals.
 * Endpoint, method, serialization, query, body and header settings come from the component's
 * "args" JSON, unless receptor methods such as setEndpoint or setQueryParams filled them first.
 * prepareComponent fills any gaps, and prepareFullEndpoint builds the URL and refreshes the shared
 * nameValuePairs body list. A request starts from emitPerform, from a "setValue" message, or from
 * a confirm-button click once the linked form reports valid fields; each start cancels a running
 * SendFormRequest and launches a new one on the thread pool. The task prepares state on the
 * calling thread and runs HttpBackgroundThread in its background step. Its download callbacks then
 * sort the reply into image, error or JSON response and fire the matching signal.
 */
package com.zentetix.miacore.components;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each pair maps a service name to the private method of this class that handles it, for example
 * "perform" to emitPerform.
 */
@Receptors({
		@Receptor( { "set_endpoint", "setEndpoint" } ),
		@Receptor( { "set_headers", "setHeaders" } ),
		@Receptor( { "set_query_params", "setQueryParams" } ),
		@Receptor( { "set_arr_query_params", "setArrayQueryParams" } ),
		@Receptor( { "set_body_params", "setBodyParams" } ),
		@Receptor( { "set_body_data", "setBodyData" } ),
		@Receptor( { "perform", "emitPerform" } ),
		@Receptor( { "emit_request", "emitRequest" } )
})
@Signals({
		// Each pair names a signal and the second name, which is what this class passes to
		// fireSignal, such as "onResponse" or "willPerform".
		@Signal({ "request", "onRequest" }),
		@Signal({ "raw", "onRaw" }),
		@Signal({ "progress", "onProgress" }),
		@Signal({ "s_upload_progress", "onUploadProgress" }),
		@Signal({ "response", "onResponse" }),
		@Signal({ "error", "onError" }),
		@Signal({ "s_will_perform", "willPerform" }),
		@Signal({ "s_did_perform", "didPerform" })
})
public class MIAHttpRequest extends MIABaseComponent {
	// Each instance carries one request. The constructor gathers form pairs, onPreExecute resolves
	// endpoint, method and body pairs, and doInBackground configures and runs HttpBackgroundThread
	// with this instance as its listener, so the download callbacks below also belong to this
	// request.
	class SendFormRequest extends AsyncTask<Void, Void, Void> implements HttpBackgroundThread.OnDownloadListener{

		/**
		 * Read from args "method" and compared case-insensitively against "get" and "post" in
		 * doInBackground.
		 */
		private String method = null;
		private String endpoint = null;
		private Activity activity;
		private List<NameValuePair> formPairs = new ArrayList<NameValuePair>();
		/**
		 * Snapshot built in onPreExecute with body pairs first and form pairs after;
		 * doInBackground reads only this list, not the shared one.
		 */
		private List<NameValuePair> requestPairs = null;
		/**
		 * Form pairs are kept per request in formPairs and sent after the pairs from
		 * setBodyParams, which stay in the shared nameValuePairs list.
		 */
		public SendFormRequest(Activity activity, JSONObject obj){
			this.activity=activity;
			//método que prepara las variables necesarias para hacer los request
			if (nameValuePairs == null)
				nameValuePairs = new ArrayList<NameValuePair>();


			// Only an object with exactly one key counts as form data; empty or multi-key objects
			// add no form pairs. If that key holds an object it is unwrapped, so
			// {"form":{"a":"1","b":null}} yields a=1 and b="". A single non-object value is not
			// unwrapped and gives one pair from that key itself.
			if (obj!= null && obj.length()== 1) {//es un form_builder
				Iterator<String> keys = obj.keys();
				while (keys != null && keys.hasNext()) {
					String key = keys.next();
					Object value = obj.opt(key);
					if (value != null && value instanceof JSONObject) {
						try {
							obj = new JSONObject( value.toString() );
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}


				Iterator<String> o_keys = obj.keys();
				while(o_keys != null && o_keys.hasNext()){
					String o_key = o_keys.next();

					// JSON null and the literal text "null" (any case) both become an empty value.
					String v = obj.opt(o_key) != null ? obj.opt(o_key).toString() : "";
					v= v.equalsIgnoreCase("null") ? "" : v;
					boolean contains = false;
					// Scans every existing shared body pair whose name matches this form key,
					// ignoring case.
					for (int i = 0; i<nameValuePairs.size(); i++){

						NameValuePair ppt = nameValuePairs.get(i);

						if(ppt.getName().equalsIgnoreCase(o_key) ){
							// A form value is left out only when a same-named body pair holds a
							// value MIASquid.isSquid rejects while the form value is one it
							// accepts; in every other case both pairs are sent.
							if(v == null || !MIASquid.isSquid(ppt.getValue()) && MIASquid.isSquid(v))
								contains = true;
						}

					}
					if(!contains)
						formPairs.add(new BasicNameValuePair(o_key, v));
				}
			}
			
		}
		/**
		 * Runs on the thread that called executeOnExecutor, before doInBackground, so willPerform
		 * and the args lookups happen there.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//Metodo se ejecuta cuando el servicio "emitPerform" es llamado
			
			//Fire Pre execute Signal
			fireSignal("willPerform", null);
			
			
			//obtiene la url
			try {
				// An endpoint set through setEndpoint, a "setValue" message or prepareComponent
				// takes priority.
				this.endpoint = argsEndpoint;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// An empty endpoint falls back to args "end_point".
			if(this.endpoint == null || this.endpoint.length() == 0 || this.endpoint.equalsIgnoreCase("") ){
				try {
					this.endpoint = getComponent().optJSONObject("args").optString("end_point");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			
			// A missing "method" key gives an empty string, which doInBackground matches as
			// neither GET nor POST; POST is chosen only when this lookup throws, for example when
			// the component has no "args" object.
			try {
				this.method = getComponent().optJSONObject("args").optString("method");
			} catch (Exception e) {
				this.method = "POST";
			}
			
			
			//--------------------------------------------Parametros y variables
			prepareComponent();
			//--------------------------------------------End prepares
			
			
			this.endpoint = prepareFullEndpoint(this.endpoint);
			// The copy is taken after prepareFullEndpoint because that call replaces
			// nameValuePairs through setBodyParams with freshly resolved body params; copying
			// earlier would send the previous values. Form pairs come after, so in raw JSON mode a
			// same-named form value overwrites the body value.
			requestPairs = new ArrayList<NameValuePair>(nameValuePairs);
			requestPairs.addAll(formPairs);
						
			
		}
		/**
		 * - Metodo que ejecuta en paralelo el request Http
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// prepareFullEndpoint leaves a trailing "?" when no parameters were added, e.g. "a/b"
			// becomes "a/b?", which is trimmed back to "a/b" here.
			if(this.endpoint.endsWith("?"))
				this.endpoint= this.endpoint.substring(0, this.endpoint.length() - 1);
			
			// Records the URL actually sent.
			lastEndpointUsed = this.endpoint;
			HttpBackgroundThread httpBackgroundThread = new HttpBackgroundThread(activity, this.endpoint, this);
			
			// The method string is also set as the tag. Mode choice below: "get" gives GET; "post"
			// gives POST_RAW when serialization is "1" or body_data is set, otherwise POST_HTTPS;
			// any other method string sets no mode here.
			httpBackgroundThread.setTag(this.method);

			
			
			//-------- Próposito: Identifica el modo/método de la peticion
			if(this.method != null && this.method.equalsIgnoreCase("get") ){
				httpBackgroundThread.setReq_mode("GET");
			}else if(this.method != null && this.method.equalsIgnoreCase("post")){
				
				//determina el modo según la serialización
				if(serialization.equalsIgnoreCase("1")){
					httpBackgroundThread.setReq_mode("POST_RAW");
				}else{
					httpBackgroundThread.setReq_mode("POST_HTTPS");
				}
					
					
				// Binary data overrides either POST mode, so any post with body_data goes out as
				// POST_RAW.
				if(body_data!=null){
					//Si existe dato binario (archivos, imagenes, etc), la forma de subir es usando el modo raw
					httpBackgroundThread.setReq_mode("POST_RAW");
				}
				
			}
			//-------- Fin Método
			
			//-------- Seteamos Tipo de respuesta a retornar
			httpBackgroundThread.setResp_type(MIADSConfigurationModel.DATA_TYPE_JSON);
			
			
			// No progress dialog, since this component has no UI.
			httpBackgroundThread.setShowDialog(false);
			
			//------------------------ Seteamos parametros necesarios para el post
			if(serialization.equalsIgnoreCase("1")){
				//si la serializacion es 1, construye un raw de json.
				
				JSONObject raw_json = new JSONObject();
				// Builds a flat JSON object of string values from requestPairs; a later pair with
				// the same name replaces an earlier one, e.g. body q=1 followed by form q=2 sends
				// {"q":"2"}.
				try {
					for(int i=0 ; i<requestPairs.size(); i++){
						raw_json.put(requestPairs.get(i).getName(), requestPairs.get(i).getValue());
					}
					
					//convertimos el json en una array de bytes para enviarlo en data binaria
					byte[] postdata = raw_json.toString().getBytes();
					
					httpBackgroundThread.setRaw(postdata);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				//procedemos seteando de manera serializada los parametros
	
				if(body_data == null){
					//ejecuta si no hay datos binarios
					
					//seteamos y codificamos los parametros
					httpBackgroundThread.setPostParams(requestPairs);
				}
			}
				
			
			
			//si existe dato binario, preparamos la data binaria
			if(body_data!=null){
				// Called after any JSON raw set above, so body_data is the last raw value handed
				// over; in serialized mode with body_data, the body and form pairs are not set at
				// all.
				httpBackgroundThread.setRaw(body_data);
			}

			//Set HEADERS
			HashMap<String, String> headers = new HashMap<String, String>();
			// Headers come from setHeaders or, when none were set, from args "headers".
			if(MIAHttpRequest.this.headers!=null){
				
				Iterator<String> r_keys = MIAHttpRequest.this.headers.keys();
				while(r_keys != null && r_keys.hasNext()){
					String r_key = r_keys.next();
					
					String v = MIAHttpRequest.this.headers.opt(r_key) != null ? MIAHttpRequest.this.headers.opt(r_key).toString() : "";
					try {
						// Values accepted by MIASquid.isSquid are resolved in turn: MIASquid.get
						// with the activity; if that gives null or the unchanged text, getContext
						// with the activity; if the result is still null, accepted by isSquid,
						// "null" or empty, getContext with the base container and the original
						// text. An exception keeps the last value obtained.
						if (MIASquid.isSquid(v)) {
							v = MIASquid.get(activity, v);
							if (v == null || v.equalsIgnoreCase(MIAHttpRequest.this.headers.optString(r_key))) {
								v = MIASquid.getContext(activity, v);
								if (v == null || MIASquid.isSquid(v) || v.equalsIgnoreCase("null") || v.length() == 0)
									v = MIASquid.getContext(MIAHttpRequest.this.getMiaBaseContainer(), MIAHttpRequest.this.headers.optString(r_key));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// Boolean text becomes a digit regardless of case, e.g. "True" is sent as "1"
					// and "FALSE" as "0".
					if(v!=null && v.equalsIgnoreCase("true"))//true
						v = "1";
					else if(v!=null && v.equalsIgnoreCase("false"))//false
						v = "0";
					
					headers.put(r_key, v );				
				}					
			}

			httpBackgroundThread.setHeaders(headers);
			
			
			
			//------------------------End set las demás configuraciones		
			httpBackgroundThread.run();

			// run() was invoked directly on this worker thread rather than started separately, so
			// onPostExecute and didPerform follow only after it returns.
			return null;
		}


		@Override
		protected void onProgressUpdate(Void... progress) {
			// Relays any published progress values to the onProgress signal on the UI thread.
			super.onProgressUpdate(progress);
			fireSignal("onProgress", progress);
		}


		@Override
		protected void onPostExecute(Void result) {
			// Fires didPerform once doInBackground completes; a task cancelled with cancel(true)
			// gets onCancelled instead, so no didPerform is fired for it.
			super.onPostExecute(result);
			fireSignal("didPerform", null);
		}


		/**
		 * Reads the whole body into memory and then picks one outcome: bytes that BitmapFactory
		 * can decode go out as an image, otherwise error rules on the parsed JSON choose between
		 * onError and onResponse.
		 */
		@Override
		public void onJSONDownloadListener(ResponseObject response,
				Class<?> aClass, String url, String tag) {
			if (response.getInputStream() != null) {
				// --crea el objeto json para utilizarlo cuando se obtiene el resultado
				JSONObject resp = null;
				
				//stream usado para convertir el string de respuesta en imagen en caso la respuesta sea una imagen solamente
				ByteArrayOutputStream stream = null;
				
				try {
					int numRead = 0;
					
					// The body is copied in 8 KB chunks; its total size is bounded only by memory.
					byte[] inputBuffer = new byte[8192];
					String charset = "UTF-8";
					stream = new ByteArrayOutputStream();
				    
					while ((numRead = response.getInputStream().read(inputBuffer)) != -1) {
						stream.write(inputBuffer, 0, numRead);
						stream.flush(); 
				    }

					// Decoded as UTF-8 whatever charset the server declares.
					String responseStr = stream.toString(charset);

					try {
						// obtenemos el objeto json con la respuesta obtenida
						resp = new JSONObject(responseStr);						
					}catch (Exception e){
						e.printStackTrace();
						// Non-JSON text leaves resp null, which counts as an error unless the
						// bytes decode as an image.
						resp = null;
					}
					

					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
				// stream is null only if an exception occurs before it is created; that case fires
				// onError with no payload.
				if(stream !=null){
					
					byte[] byteArray = stream.toByteArray();
					
					
					Bitmap bitmap_store = null;
					// The image check uses the same bytes and is tested before hasError, so an
					// image reply is dispatched even though resp is null and hasError is true.
					if (byteArray != null)
						bitmap_store = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

					
					// A reply is an error when there is no JSON object, when a non-object "code"
					// is not 200 as a float ("404" fails, "200" and "200.0" pass, text such as
					// "OK" fails to parse), or when an "error" object has a numeric code other
					// than 200, a missing code reading as 0.
					boolean hasError = resp == null ? true : false;
					if (resp != null && resp.has("code") && !(resp.opt("code") instanceof JSONObject)){
						if (resp.optString("code") != null)
							try {
								if (Float.parseFloat(resp.optString("code"))!= 200)
									hasError = true;
							} catch (NumberFormatException e) {
								hasError = true;
							}
					}
					
					if (resp != null && resp.has("error")){
						if (resp.optJSONObject("error")!= null)
							if (resp.optJSONObject("error").optInt("code") != 200)
								hasError = true;
					}

					if(bitmap_store!=null){
						//fire RAW Signal
						fireSignal("onRaw", byteArray);
						
						//Push data to image
						MessageModel msg = new MessageModel(bitmap_store, null, "setImage");
						// Sends the decoded Bitmap as a "setImage" message to every component
						// targeting this component's uid.
						getDispatcher().dispatchMessageToAllTargeting(getComponent().optString("uid"), msg);
						
					}else if (hasError) {
						// Keeps the reply's "message" field: empty when absent, null when the body
						// was not JSON.
						lastMessageReceived = resp != null ? resp.optString("message") : null;
						fireSignal("onError", resp);

					} else {
						if(resp!=null){
							// Replaces any ArrayList value with a JSONArray of objects converted
							// from its LinkedTreeMap entries; other list entries are dropped and
							// other value types stay unchanged.
							Iterator<String> resp_keys = resp.keys();
							while(resp_keys.hasNext()){
								String key = resp_keys.next();
								
								Object tr_val = resp.opt(key);
								if(tr_val instanceof ArrayList){
									ArrayList<LinkedTreeMap<String, Object>> cant = (ArrayList<LinkedTreeMap<String, Object>>) tr_val;
									if(cant!=null){
										JSONArray append = new JSONArray();
										for(Object obj : cant){
											LinkedTreeMap<String, Object> ob = obj instanceof LinkedTreeMap ? (LinkedTreeMap<String, Object>) obj : null;
											if(ob !=null)
												append.put(JSONUtils.LinkedTreeMapToJSONObject(ob));
										}
										try {
											resp.put(key , append);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							}
						}


						lastMessageReceived = resp != null ? resp.optString("message") : null;
						fireSignal("onResponse", resp);
					}
				}else{
					lastMessageReceived = null;
					fireSignal("onError", null);
				}
				
				
			} else {
				// Without an input stream the error payload is whatever getResponseBody yields for
				// this response.
				lastMessageReceived = null;
				fireSignal("onError", getResponseBody(response));
			}
		}

		@Override
		public void onImageDownloadComplete(ResponseObject response, int width,
				int height, Class<?> aClass, String url, String tag) {
			// Not used by this component
			
		}

		@Override
		public void onError(ResponseObject response, Class<?> aClass, String url) {
			// Transport failures report the parsed error body, or null when it cannot be read as a
			// JSON object.
			fireSignal("onError", getResponseBody(response));
		}

		/**
			 * Obtener el response del stream del servidor
			 */
			private Object getResponseBody(ResponseObject response){
				// Returns the body parsed as a JSONObject, or null when there is no stream or the
				// text is not a JSON object; a read failure leaves the text empty or partial,
				// which then goes to the parser as is.
				if (response.getInputStream() != null) {			
					try {
						JSONObject resp = null;
						int numRead = 0;
						
						byte[] inputBuffer = new byte[8192];						
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						String responseStr = "";
						
						try {
						while ((numRead = response.getInputStream().read(inputBuffer)) != -1) {
							stream.write(inputBuffer, 0, numRead);
							stream.flush(); 
					    }						
					    
					   String charset = "UTF-8";
					   responseStr = stream.toString(charset);
					   } catch (Exception e) {
						   e.printStackTrace();
					   } 
				
						
						// obtenemos el objeto json con la respuesta obtenida
						resp = new JSONObject(responseStr);
						return resp;
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				
				}
				
				return null;
			}
		
	}
	// **************************************************************************************//
	private SendFormRequest sendFormRequest = null;
	
	// Set by setEndpoint or a "setValue" message; prepareComponent fills it from args "end_point"
	// only while it is empty.
	private String argsEndpoint = "";
	// Dispatch target for the form's validity, dialog and data messages in onComponentsReady.
	private String form_component_id = "";
	// Dispatch target for the click listener and the enabled state sent in onComponentsReady.
	private String confirm_button_id = "";
	
	// Raw upload bytes from setBodyData; they stay set across later requests, making each later
	// POST raw.
	private byte[] body_data;
	// "1" sends a raw JSON body; any other value sends form-encoded pairs. Re-read from args on
	// every prepareComponent call.
	private String serialization = "";
	// Query keys merged by setQueryParams or loaded from args when empty.
	private JSONObject query_params = null;
	private JSONObject body_params = null;
	private JSONArray array_query_params = null;
	// Body pairs shared by all tasks; setBodyParams replaces the whole list, and
	// prepareFullEndpoint calls it whenever body_params exists.
	private List<NameValuePair> nameValuePairs;
	private JSONObject headers = null;
	
	
	// Last URL sent and last "message" field seen, both written by the request task.
	private String lastEndpointUsed = null;
	private String lastMessageReceived = null;
	private String contentType = null;
	
	// Both flags start false, so a click shows the required-fields dialog until the form reports
	// its state.
	private boolean areRequiredFieldsValid = false;
	private boolean areAllFieldsValid = false;
	// "1" makes prepareFullEndpoint append the device language as "ccode".
	private String mqParams_full = "0";
	
	// **************************************************************************************//

	public void prepareComponent(){

		// ----MQ: Definición de parámetros
		if (contentType == null || contentType.length()==0 )
			contentType = getComponent().optJSONObject("args").optString("content-type");

		// Each setting is read from args only while it is still empty, so values set through
		// receptors survive; mq_params_full and serialization are re-read on every call. These
		// first lookups expect the component to carry an "args" object.
		if (argsEndpoint == null || argsEndpoint.length() == 0)
			argsEndpoint = getComponent().optJSONObject("args").optString("end_point");

		if (form_component_id == null || form_component_id.length() == 0)
			form_component_id = getComponent().optJSONObject("args").optString("form_component_id");
		
		if (confirm_button_id == null || confirm_button_id.length() == 0)
			confirm_button_id = getComponent().optJSONObject("args").optString("confirm_button_id");
		
		
		try {
			// A missing key gives an empty string, so no ccode is appended; an exception keeps the
			// previous value.
			mqParams_full = getComponent().optJSONObject("args").optString("mq_params_full");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		

		
	//-------------------- Configuraciones (Query Params / Body Params / Headers)
		try {
			// Args query params load only when none are set, so keys merged by setQueryParams
			// before the first prepare keep the args ones from loading at all.
			if (query_params == null || query_params.length() == 0)
				query_params = getComponent().optJSONObject("args").optJSONObject("query_params");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (body_params == null || body_params.length() == 0)
				body_params = getComponent().optJSONObject("args").optJSONObject("body_params");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// Likewise, headers given through setHeaders keep args "headers" from being read.
			if (headers == null || headers.length() == 0)
				headers = getComponent().optJSONObject("args").optJSONObject("headers");							
		} catch (Exception e) 
		{
			e.printStackTrace();
		}		
		
		
		
		
		
		//------------------Determina el modo de serialización: 0 = parámetros serializados; 1 = raw (JSON)
		try {
			// A missing or empty setting throws into the catch, which selects "0".
			serialization = getComponent().optJSONObject("args").optString("serialization");
			
			if(serialization == null || serialization.length()==0)
				throw new Exception();
		} catch (Exception e) {
			serialization = "0";
		}
		
		}
	
	// Builds the request URL and, as a side effect, resolves body_params into nameValuePairs.
	// Example: "a/b" with query_params {"p":"1","q":"x y"} gives "a/b?p=1&q=x%20y", and "a/b?z=2"
	// gives "a/b?z=2&p=1&q=x%20y".
	public String prepareFullEndpoint(String endpoint){
		
		//Definición de parámetros
		if (endpoint == null) 
			return endpoint;

		if (!endpoint.contains("?"))
			endpoint = endpoint.concat("?");

		//Para usar query params
		int i = 0;
		// i counts parameters across both loops, so only the very first one overall can skip the
		// leading "&".
		if(query_params != null){			

			//for con claves para el envió de parámetros por query string
			Iterator<String> r_keys = query_params.keys();
			while(r_keys != null && r_keys.hasNext()){
				String r_key = r_keys.next();

				String r_val = query_params.opt(r_key) != null ? query_params.opt(r_key).toString() : "";
				String v = query_params.opt(r_key) != null ? query_params.opt(r_key).toString() : "";

				// Same resolution chain as for headers, but with getContext() and the base
				// container.
				if (MIASquid.isSquid(v)) {
					v = MIASquid.get(getContext(), r_val);
					if (v == null || v.equalsIgnoreCase(r_val)) {
						v = MIASquid.getContext(getMiaBaseContainer(), r_val);
						if (v == null || MIASquid.isSquid(v) || v.equalsIgnoreCase("null") || v.length() == 0)
							v = MIASquid.getContext(getMiaBaseContainer(), r_val);
					}
				}
				// Values left unresolved (still accepted by isSquid), null, "null" or empty are
				// sent empty, e.g. "p=".
				v = v == null || MIASquid.isSquid(v) || v.equalsIgnoreCase("null") || v.length() == 0 ? "" : v; 


				i++;

				if (i == 1 && endpoint.contains("?") && !endpoint.endsWith("?")) {
					// el endpoint ya trae parámetros, se separa con &
					endpoint = endpoint.concat("&");						
				} else if (i > 1) {
					endpoint = endpoint.concat("&");
				}

				// The value is URL-encoded, so spaces, "&" or "=" in it stay one value.
				endpoint = endpoint.concat(r_key + "=" + Uri.encode(v));	


			}

		}
				
		//for con los array de strings. Solo se podrán enviar el valor, pero no el key
		if(array_query_params != null && array_query_params.length()>0){
			// Array values are appended bare, without key or encoding: ["x","y"] on "a/b" gives
			// "a/b?x&y"; an empty resolved value adds only its separator.
			for(int j=0; j< array_query_params.length(); j++){

				String de_key = array_query_params.optString(j);
				String v = array_query_params.optString(j);

				if (MIASquid.isSquid(v)) {
					v = MIASquid.get(getContext(), de_key);
					if (v == null || v.equalsIgnoreCase(de_key)) {
						v = MIASquid.getContext(getMiaBaseContainer(), de_key);
						if (v == null || MIASquid.isSquid(v) || v.equalsIgnoreCase("null") || v.length() == 0)
							v = MIASquid.getContext(getMiaBaseContainer(),  de_key);
					}
				}
				v = v == null || MIASquid.isSquid(v) || v.equalsIgnoreCase("null") || v.length() == 0 ? "" : v; 

				i++;

				if (i == 1 && endpoint.contains("?") && !endpoint.endsWith("?")) {
					// el endpoint ya trae parámetros, se separa con &
					endpoint = endpoint.concat("&");						
				} else if (i > 1) {
					endpoint = endpoint.concat("&");
				}

				endpoint = endpoint.concat( v );			
			}

		}
		
		


		// The resolved copy is passed to setBodyParams, which replaces nameValuePairs. The form
		// pairs gathered in the SendFormRequest constructor are kept apart and sent after these.
		if(body_params!=null){
			JSONObject n_body_params = new JSONObject();

			//for con claves para el envió de parámetros en el body
			Iterator<String> r_keys = body_params.keys();
			while(r_keys != null && r_keys.hasNext()){
				String r_key = r_keys.next();

				String r_val = body_params.opt(r_key) != null ? body_params.opt(r_key).toString() : "";
				String v =  body_params.opt(r_key) != null ? body_params.opt(r_key).toString() : "";

				if (MIASquid.isSquid(v)) {
					v = MIASquid.get(getContext(), r_val);
					if (v == null || v.equalsIgnoreCase(r_val)) {
						v = MIASquid.getContext(getMiaBaseContainer(),  r_val);
						if (v == null || MIASquid.isSquid(v) || v.equalsIgnoreCase("null") || v.length() == 0)
							v = MIASquid.getContext(getMiaBaseContainer(),  r_val);
					}
				}

				// Unlike query values, these are not blanked when unresolved, so the original text
				// is sent; putOpt leaves out a key whose value came back null.
				try {
					n_body_params.putOpt(r_key, v);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			
			setBodyParams( n_body_params );

		}

		// The language code is always joined with "&", e.g. "a/b?" with no other parameters
		// becomes "a/b?&ccode=en".
		if (mqParams_full.equalsIgnoreCase("1"))
			endpoint = endpoint.concat("&ccode=" + LocaleUtils.getInstance().getLocale(getContext()).getLanguage() );

		return endpoint;
	}

	// Retains this instance across configuration changes so fields and a running task survive;
	// prepareComponent runs before componentIsReady so args are loaded first.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);

		prepareComponent(); //Allows the creation of component variables
		componentIsReady();
	}

	@Override
	public void onComponentsReady() {

		// Hands the confirm button a click listener through "onClickInterfaceGiven".
		MessageModel listenConfirmExtraInfo = new MessageModel();
		listenConfirmExtraInfo.setTrigger_event("onClickInterfaceGiven");
		listenConfirmExtraInfo.setExtra_info(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Checks run in order: missing required fields show a "forRequiredFields" dialog
				// on the form, other invalid fields show a plain dialog, and only a fully valid
				// form sends.
				if (!areRequiredFieldsValid) {
					MessageModel emitExtraInfo = new MessageModel();
					emitExtraInfo.setTrigger_event("showDialog");
					emitExtraInfo.setExtra_info("forRequiredFields");
					getDispatcher().dispatchMessage(form_component_id, emitExtraInfo);
				} else if (!areAllFieldsValid) {
					MessageModel emitExtraInfo = new MessageModel();
					emitExtraInfo.setTrigger_event("showDialog");
					getDispatcher().dispatchMessage(form_component_id, emitExtraInfo);
				} else {

					MessageModel emitExtraInfo = new MessageModel();
					emitExtraInfo.setTrigger_event("getFormData");
					// The form returns its data as the dispatch result; anything other than a
					// JSONObject starts no request.
					Object formData = getDispatcher().dispatchMessage(form_component_id, emitExtraInfo);
					if (formData != null && formData instanceof JSONObject) {
						// A running task is cancelled before the new one starts, so at most one
						// task is tracked in sendFormRequest.
						if (sendFormRequest != null && sendFormRequest.getStatus() == AsyncTask.Status.RUNNING) {
							sendFormRequest.cancel(true);
						}
						sendFormRequest = new SendFormRequest(getActivity(), (JSONObject) formData);
						sendFormRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					}
				}
			}
		});
		getDispatcher().dispatchMessage(confirm_button_id, listenConfirmExtraInfo);

		MessageModel listenUpdateExtraInfo = new MessageModel();
		listenUpdateExtraInfo.setTrigger_event("onUpdateListenerGiven");
		listenUpdateExtraInfo.setExtra_info(new MIADataSenderTmpl1.UpdateListener() {
			@Override
			public void onUpdated(HashMap<String, Boolean> updateExtraInfo) {
				// Updates lacking either key are ignored and leave both flags unchanged.
				if (updateExtraInfo == null || !updateExtraInfo.containsKey("areRequiredFieldsValid") || !updateExtraInfo.containsKey("areAllFieldsValid")) {
					return;
				}
				areRequiredFieldsValid = updateExtraInfo.get("areRequiredFieldsValid");
				areAllFieldsValid = updateExtraInfo.get("areAllFieldsValid");

				MessageModel emitExtraInfo = new MessageModel();
				emitExtraInfo.setTrigger_event("onCheckboxSelected");
				// The button receives the required-fields validity as the text "true" or "false".
				emitExtraInfo.setExtra_info(Boolean.toString(areRequiredFieldsValid));
				getDispatcher().dispatchMessage(confirm_button_id, emitExtraInfo);
			}
		});
		getDispatcher().dispatchMessage(form_component_id, listenUpdateExtraInfo);

		MessageModel deactivateEmitExtraInfo = new MessageModel();
		deactivateEmitExtraInfo.setTrigger_event("onCheckboxSelected");
		deactivateEmitExtraInfo.setExtra_info(Boolean.toString(false));
		// The button starts in the "false" state until the form sends its first update.
		getDispatcher().dispatchMessage(confirm_button_id, deactivateEmitExtraInfo);
	}

	@Override
	public Object onMessageReceived(String triggerEventKey, String triggerEventName, Object triggerEventParams) {

		MessageModel mMessageModel = new MessageModel();
		if(triggerEventParams instanceof MessageModel)
			mMessageModel = (MessageModel) triggerEventParams;


		// Only "setValue" with a String message acts: it becomes the endpoint and a request starts
		// with an empty form, so only body and query params are sent. Every message returns null.
		if(mMessageModel.getTrigger_event().equalsIgnoreCase("setValue")){
			if (mMessageModel.getMessage() != null && mMessageModel.getMessage() instanceof String) {
				argsEndpoint = mMessageModel.getMessage().toString();

				if (sendFormRequest != null && sendFormRequest.getStatus() == AsyncTask.Status.RUNNING) {
					sendFormRequest.cancel(true);
				}
				sendFormRequest = new SendFormRequest(getActivity(), new JSONObject());
				sendFormRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
		}

		return null;
	}
	
	
	@Override
	public void fireSignal(String signalName, Object object) {
		super.fireSignal(signalName, object);
	}
	
	//Service
	private void setEndpoint(Object obj){
		// Non-String input is ignored and keeps the current endpoint.
		if(obj!=null && obj instanceof String)
			argsEndpoint = obj.toString();
	}
	
	private void setBodyData(Object obj){
		if(obj!=null && obj instanceof byte[]){
			body_data = (byte[]) obj;
		}
	}
	
	private void setHeaders(Object obj){
		if(obj != null && obj instanceof JSONObject){
			// Replaces the whole header set rather than merging keys.
			headers = (JSONObject) obj;
		}
	}
	
	private void setQueryParams(Object obj){
		if(obj!=null && obj instanceof JSONObject){
			// Merges keys: each one is added or overwritten, and none is removed.
			if(query_params == null)
				query_params = new JSONObject();
			
			//for con claves para el envió de parámetros por query string
			Iterator<String> r_keys = ((JSONObject) obj).keys();
			while(r_keys != null && r_keys.hasNext()){
				String r_key = r_keys.next();
				
				Object v = ((JSONObject) obj).opt(r_key);
				try {
					query_params.put(r_key, v);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				
				
			}

		}
	}
	
	private void setArrayQueryParams(Object obj){
		if(obj!=null && obj instanceof JSONArray){
			// Replaces the whole array, unlike setQueryParams.
			array_query_params = (JSONArray) obj;
		}
	}
	
	private void setBodyParams(Object obj){
		// Always starts a new list, so a non-JSONObject argument clears all body pairs; values are
		// stringified, with null and "null" becoming "".
		nameValuePairs = new ArrayList<NameValuePair>();
		
		if(obj != null && obj instanceof JSONObject ){
			Iterator<String> b_keys = ((JSONObject)obj).keys();
			while(b_keys != null && b_keys.hasNext()){
				String b_key = b_keys.next();
				
				Object value = ((JSONObject)obj).opt(b_key);
				String v = value != null ? ((JSONObject)obj).opt(b_key).toString() : "";
				
				v = v.equalsIgnoreCase("null") ? "" : v;
				
				nameValuePairs.add(new BasicNameValuePair( b_key, v ));
			}
		}
	}
	

	private void emitPerform(Object value){
		// Anything other than a JSONObject starts the request with an empty form, adding no form
		// pairs.
		JSONObject formData = value != null && value instanceof JSONObject ? (JSONObject) value : new JSONObject();

		if(sendFormRequest != null && sendFormRequest.getStatus() == AsyncTask.Status.RUNNING){
			sendFormRequest.cancel(true);
		}
		sendFormRequest = new SendFormRequest(getActivity(), formData);
		sendFormRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		
	}
	
	/**
	 * Dispara el evento emit Request
	 */
	private void emitRequest(Object obj){
		// Fires onRequest with the URL that would be sent, without running a request;
		// prepareFullEndpoint still rebuilds nameValuePairs when body_params exists.
		fireSignal("onRequest", prepareFullEndpoint(argsEndpoint));		
	}
	
	
	
	@Override
	public boolean hasUI() {
		// Reports that this component has no view of its own.
		return false;
	}
	
}
