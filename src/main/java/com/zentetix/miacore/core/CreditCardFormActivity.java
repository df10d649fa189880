/*
 * Collects guest, contact and payment details for one room booking and books it in two network
 * steps. The booking details arrive as intent extras. On start it loads the property's accepted
 * card types into the spinner. When Next is pressed and local validation passes, it posts the
 * booking parameters to the room base URL asking for XML, appends card and contact elements to
 * each Room node of the reply, and posts that document to the reserve URL. A success message in
 * the second reply opens the reservation screen, and a result of 200 from it closes this form with
 * the same result. Each of the three request fields holds the latest request of its kind; starting
 * a new one cancels the old one, and onDestroy cancels any still pending.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zentetix.miacore.R;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CreditCardFormActivity extends ZenteTixActivity {

	private EditText name;
	private EditText surname;
	private EditText card_number;
	private EditText expire;
	private EditText phone;
	private EditText mail;
	private EditText ccv;
	private Button next;
	private TextView hotel_name, room_name;
	/**
	 * One handle per request kind: booking XML, accepted card types and final reservation. Each
	 * do* method replaces its own handle, and onDestroy cancels them.
	 */
	private HttpBackgroundThread zentetix_bbliveryRequest, zentetix_CreditCardRequest, bbliberyReservationRequest;
	/**
	 * Booking values read from the intent extras in onCreateContentView. They are shown in the
	 * header and sent unchanged as request parameters.
	 */
	private String room_id;
	private String property_id;
	private String checkin_date;
	private String checkout_date;
	private String price;
	private String pax;
	private TextView checkin_date_h;
	private TextView checkout_date_h;
	private TextView price_h;
	private Spinner card_type;
	private TextView price_label;
	private TextView checkin_label;
	private TextView checkout_label;
	private TextView user_data_label;
	/**
	 * Starts as an empty string, so the hotel name label shows nothing if reading the extras fails
	 * before this value is set.
	 */
	private String hotel_name_s = "";
	private String room_name_s;
	private RelativeLayout wrapper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are looked up and requests started here; the form is then made visible and any
		// progress dialog hidden.
		onCreateContentView();
		wrapper.setVisibility(View.VISIBLE);
		hideProgressDialog();
	}

	@Override
	public void onCreateContentView() {
		setContentView(R.layout.credit_card_layout, R.id.wrapper);
		wrapper = (RelativeLayout) findViewById(R.id.wrapper);

		// If the intent has no extras, getExtras() returns null and the first read throws. The
		// empty catch then leaves every value at its default. A missing single key just yields
		// null.
		try{
			room_id = getIntent().getExtras().getString("room_id");
			property_id = getIntent().getExtras().getString("property_id");
			checkin_date = getIntent().getExtras().getString("checkin_date");
			checkout_date = getIntent().getExtras().getString("checkout_date");
			price = getIntent().getExtras().getString("price");
			pax = getIntent().getExtras().getString("pax");
			hotel_name_s = getIntent().getExtras().getString("hotel_name");
			room_name_s = getIntent().getExtras().getString("room_name");
		} catch(Exception e){

		}

		card_type = (Spinner)findViewById(R.id.card_type);
		card_number = (EditText)findViewById(R.id.card_number);
		name = (EditText)findViewById(R.id.name);
		surname = (EditText)findViewById(R.id.surname);
		expire = (EditText)findViewById(R.id.expire);
		ccv = (EditText)findViewById(R.id.ccv);
		next = (Button)findViewById(R.id.next);
		hotel_name = (TextView)findViewById(R.id.hotelName);
		room_name = (TextView)findViewById(R.id.roomName);
		phone = (EditText)findViewById(R.id.phone);
		mail = (EditText)findViewById(R.id.mail);
		checkin_date_h = (TextView)findViewById(R.id.checkin_date);
		checkout_date_h = (TextView)findViewById(R.id.checkout_date);
		price_h = (TextView)findViewById(R.id.price);

		price_label = (TextView)findViewById(R.id.price_label);
		checkin_label = (TextView)findViewById(R.id.checkin_label);
		checkout_label = (TextView)findViewById(R.id.checkout_label);
		user_data_label = (TextView)findViewById(R.id.user_data_label);

		hotel_name.setText(hotel_name_s);
		room_name.setText(room_name_s);
		// formatDate turns each stored date into a short display form; an unreadable date shows as
		// empty text.
		checkin_date_h.setText(formatDate(checkin_date));
		checkout_date_h.setText(formatDate(checkout_date));
		// The euro sign is added only when a price exists, so "120" shows as "120 €" and a null or
		// empty price shows nothing.
		price_h.setText((price != null && price.length() > 0) ? price + " \u20ac" : "");

		applySettings();

		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a fully valid form starts the booking chain; otherwise a generic error
				// dialog is shown and nothing is sent.
				if (isValidFormData()) {
					doZentetixBBLiveryRequest();
				}else{
					showErrorDialog(mContext.getString(R.string.book_room_generic_error));
				}
			}
		});

		// Started last, after card_type has been found, because the callback sets the spinner's
		// adapter.
		doZentetixCreditCardTypeRequest();
	}

	/**
	 * Expects three dash-separated parts: year, month, day. The day part is kept as typed and the
	 * month becomes its long name in the default locale. For example, parts Y, "3", "07" give "07
	 * March" in an English locale. A null input, fewer than three parts or a non-numeric part ends
	 * in the catch before ret is set, so "" is returned.
	 */
	private String formatDate(String day){
		String ret = "";
		try{
			String[] pieces = day.split("-");
			Calendar cal = Calendar.getInstance(Locale.getDefault());
			cal.set(Calendar.DATE, Integer.parseInt(pieces[2]));
			cal.set(Calendar.MONTH, Integer.parseInt(pieces[1]) - 1);
			cal.set(Calendar.YEAR, Integer.parseInt(pieces[0]));
			ret = pieces[2] + " ";
			ret += cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
		} catch(Exception e){

		}
		return ret;
	}

	/**
	 * Must run after all views are found, since it sets typefaces on them. The hotel name and user
	 * data heading use the second font; all other labels, fields and the button use the first.
	 */
	private void applySettings(){
		FontManager fmgr = FontManager.getInstance(mContext);
		Typeface font = fmgr.getFont("HelveticaNeue.ttf");
		Typeface ultralight = fmgr.getFont("HelveticaNeue-LightMedium.otf");

		hotel_name.setTypeface(ultralight);
		room_name.setTypeface(font);
		checkin_label.setTypeface(font);
		checkout_label.setTypeface(font);
		price_label.setTypeface(font);
		checkin_date_h.setTypeface(font);
		checkout_date_h.setTypeface(font);
		price_h.setTypeface(font);
		user_data_label.setTypeface(ultralight);

		name.setTypeface(font);
		surname.setTypeface(font);
		card_number.setTypeface(font);
		expire.setTypeface(font);
		mail.setTypeface(font);
		phone.setTypeface(font);
		ccv.setTypeface(font);
		next.setTypeface(font);

	}

	/**
	 * Each checked field gets its own rule map. The results are combined with &=, so every
	 * validator runs and the result is true only if all pass. Only card number, name, expiry, CCV
	 * and mail are checked; surname and phone are not.
	 */
	private boolean isValidFormData() {
		boolean isValid = true;

		HashMap<StringValidator.Validations, Object> validationsCardNum = new HashMap<>();
		validationsCardNum.put(StringValidator.Validations.NOT_EMPTY, "");
		// The card number must be non-empty and numeric. The map values are empty because these
		// rules take no argument.
		validationsCardNum.put(StringValidator.Validations.CONTENT_TYPE_NUMERIC, "");

		StringValidator cardNumero = StringValidator.getInstance(card_number.getText().toString(),
				validationsCardNum);

		isValid &= cardNumero.isValid();

		HashMap<StringValidator.Validations, Object> validationsCardExp = new HashMap<>();
		validationsCardExp.put(StringValidator.Validations.NOT_EMPTY, "");

		StringValidator cardName = StringValidator.getInstance(name.getText().toString(),
				validationsCardExp);

		isValid &= cardName.isValid();

		HashMap<StringValidator.Validations, Object> validationsCardExpire = new HashMap<>();
		validationsCardExpire.put(StringValidator.Validations.NOT_EMPTY, "");

		StringValidator cardExpire = StringValidator.getInstance(expire.getText().toString(),
				validationsCardExpire);

		isValid &= cardExpire.isValid();

		HashMap<StringValidator.Validations, Object> validationscardCcv = new HashMap<>();
		// Like the card number, the CCV must be non-empty and numeric.
		validationscardCcv.put(StringValidator.Validations.NOT_EMPTY, "");
		validationscardCcv.put(StringValidator.Validations.CONTENT_TYPE_NUMERIC,
				"");

		StringValidator cardCCv = StringValidator.getInstance(ccv.getText().toString(),
				validationscardCcv);

		isValid &= cardCCv.isValid();

		HashMap<StringValidator.Validations, Object> validationsreg = new HashMap<>();
		validationsreg.put(StringValidator.Validations.REGEX,
				"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

		StringValidator email = StringValidator.getInstance(mail.getText().toString(),
				validationsreg);

		isValid &= email.isValid();

		return isValid;
	}

	/*
	 * Posts the completed reservation XML to the reserve endpoint
	 */
	private void doBBLiveryReservationRequest(String s){


		// A reservation already in flight is cancelled first, so at most one final post is
		// pending.
		if (bbliberyReservationRequest != null) {
			bbliberyReservationRequest.cancel(true);
			bbliberyReservationRequest = null;
		}

		bbliberyReservationRequest = new HttpBackgroundThread(activity,  UrlsFactory.getRoomReserveUrl(),new HttpBackgroundThread.OnDownloadListener() {
			@Override
			public void onJSONDownloadListener(ResponseObject response,
											   Class<?> response_type, String request_url, String req_mode) {
				boolean reservationOK = false;
				// The body is read fully into a string and rewrapped as bytes so the XML parser
				// gets a fresh stream. The success flag is computed before the UI is restored.
				String txt = Utils.inputStreamToString(response.getInputStream());
				ByteArrayInputStream bais = new ByteArrayInputStream(txt.getBytes());
				reservationOK = isReservationDone(bais);
				try{
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							wrapper.setVisibility(View.VISIBLE);
							hideProgressDialog();
						}
					});
				} catch(Exception e){

				}
				// Request code 200 is the one onActivityResult checks before closing this form.
				if(reservationOK){
					Intent i = new Intent(mContext,ReservationActivity.class);
					startActivityForResult(i, 200);
				}else{
					showErrorDialog(mContext.getString(R.string.book_room_reservation_error));
				}


			}

			@Override
			public void onError(ResponseObject response, Class<?> response_type,
								String req_mode) {
				// A transport failure restores the hidden form and shows the reservation error.
				restoreFormWithError(R.string.book_room_reservation_error);
			}

			@Override
			public void onImageDownloadComplete(ResponseObject response,
												int index, int totCount, Class<?> response_type,
												String request_url, String req_mode) {

			}
		});

		List<NameValuePair> postParams = new ArrayList<>();
		// The whole edited document from updateXML is sent as one form field named "xml".
		postParams.add(new BasicNameValuePair("xml", s));
		bbliberyReservationRequest.setPostParams(postParams);
		bbliberyReservationRequest.setReq_mode("POST");
		bbliberyReservationRequest.setResp_type(33);
		bbliberyReservationRequest.run();
	}

	/**
	 * Returns true only when the first RoomUpdateMessage/Succmessage node has the text
	 * "Successfully inserted", compared ignoring case. A missing node gives "" and therefore
	 * false. Parse, XPath and IO errors are printed and also give false.
	 */
	private boolean isReservationDone(InputStream is){
		String msg = "";
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			doc.getDocumentElement().normalize();

			XPathFactory xpathFactory = XPathFactory.newInstance();
			XPath xpath = xpathFactory.newXPath();


			XPathExpression mesg = xpath.compile("//RoomUpdateMessage/Succmessage");
			NodeList nodeList = (NodeList) mesg.evaluate(doc,
					XPathConstants.NODESET);
			msg = (nodeList != null && nodeList.getLength() > 0) ? nodeList.item(0).getTextContent() : "";

			if(msg.compareToIgnoreCase("Successfully inserted") == 0) return true;

		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;

	}


	/**
	 * Shared failure path for both booking steps. It runs on the UI thread, shows the form again,
	 * hides the progress dialog and then shows the given message.
	 */
	private void restoreFormWithError(final int messageRes) {
		CreditCardFormActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				wrapper.setVisibility(View.VISIBLE);
				hideProgressDialog();
				showErrorDialog(mContext.getString(messageRes));
			}
		});
	}

	@Override
	protected void onDestroy() {

		// Each handle is cancelled only if it exists and is not already cancelled. It is then
		// cleared before the base class tears down the activity.
		if (zentetix_bbliveryRequest != null && !zentetix_bbliveryRequest.isCancelled()) {
			zentetix_bbliveryRequest.cancel(true);
			zentetix_bbliveryRequest = null;
		}

		if (zentetix_CreditCardRequest != null && !zentetix_CreditCardRequest.isCancelled()) {
			zentetix_CreditCardRequest.cancel(true);
			zentetix_CreditCardRequest = null;
		}

		if (bbliberyReservationRequest != null && !bbliberyReservationRequest.isCancelled()) {
			bbliberyReservationRequest.cancel(true);
			bbliberyReservationRequest = null;
		}

		super.onDestroy();
	}
	/**
	 * First booking step. It hides the form behind a progress dialog, then posts the booking
	 * parameters. In "returnxml" mode the reply is the XML that updateXML extends.
	 */
	private void doZentetixBBLiveryRequest() {
		if (zentetix_bbliveryRequest != null) {
			zentetix_bbliveryRequest.cancel(true);
			zentetix_bbliveryRequest = null;
		}

		try{
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showProgressDialog();
					wrapper.setVisibility(View.GONE);
				}
			});
		} catch(Exception e){

		}


		zentetix_bbliveryRequest = new HttpBackgroundThread(this,  UrlsFactory.getRoomBaseUrl(),new HttpBackgroundThread.OnDownloadListener() {
			@Override
			public void onJSONDownloadListener(ResponseObject response,
											   Class<?> response_type, String request_url, String req_mode) {
				try{
					// On success the reply is edited and passed straight to the second step. A
					// failure while parsing or evaluating the XML restores the form with the
					// reservation error instead.
					String s = updateXML(response.getInputStream());
					doBBLiveryReservationRequest(s);
				} catch(XPathExpressionException e){
					e.printStackTrace();
					restoreFormWithError(R.string.book_room_reservation_error);
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
					restoreFormWithError(R.string.book_room_reservation_error);
				} catch (SAXException e) {
					e.printStackTrace();
					restoreFormWithError(R.string.book_room_reservation_error);
				} catch (IOException e) {
					e.printStackTrace();
					restoreFormWithError(R.string.book_room_reservation_error);
				}
			}

			@Override
			public void onError(ResponseObject response, Class<?> response_type,
								String req_mode) {
				try {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A transport failure in this step is handed to the base class's error
							// handling with the "nodata" key rather than to restoreFormWithError.
							handleExceptions(offlineBody,loadingDialog,"nodata");
						}
					});
				} catch (Exception e1) {
					// Do nothing
				}
			}

			@Override
			public void onImageDownloadComplete(ResponseObject response,
												int index, int totCount, Class<?> response_type,
												String request_url, String req_mode) {

			}
		});
		zentetix_bbliveryRequest.setReq_mode("POST");
		zentetix_bbliveryRequest.setResp_type(33);
		zentetix_bbliveryRequest.setPostParams(getParamsBBLiveryRequest());
		zentetix_bbliveryRequest.run();
	}

	/**
	 * Loads the accepted card types for property_id. The reply is parsed as a JSON array of
	 * strings and becomes the spinner's list. Parsing and adapter setup run on the UI thread.
	 */
	private void doZentetixCreditCardTypeRequest() {
		if (zentetix_CreditCardRequest != null) {
			zentetix_CreditCardRequest.cancel(true);
			zentetix_CreditCardRequest = null;
		}

		zentetix_CreditCardRequest = new HttpBackgroundThread(this,  UrlsFactory.getRoomBaseUrl(),new HttpBackgroundThread.OnDownloadListener() {
			@Override
			public void onJSONDownloadListener(final ResponseObject response,
											   Class<?> response_type, String request_url, String req_mode) {

				CreditCardFormActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Gson gson = new Gson();
						InputStreamReader isr = new InputStreamReader(response.getInputStream());
						String[] cards = gson.fromJson(isr,String[].class);

						// Each card name is one spinner entry. spinner_item is used for the closed
						// spinner and spinner_item_d_d for the open list.
						ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mContext,
								R.layout.spinner_item, cards);

						dataAdapter.setDropDownViewResource(R.layout.spinner_item_d_d);

						// attaching data adapter to spinner
						card_type.setAdapter(dataAdapter);
						dataAdapter.notifyDataSetChanged();

					}
				});
			}

			@Override
			public void onError(ResponseObject response, Class<?> response_type,
								String req_mode) {
				try {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							handleExceptions(offlineBody,loadingDialog,"nodata");
						}
					});
				} catch (Exception e1) {
					// Do nothing
				}
			}

			@Override
			public void onImageDownloadComplete(ResponseObject response,
												int index, int totCount, Class<?> response_type,
												String request_url, String req_mode) {

			}
		});
		zentetix_CreditCardRequest.setReq_mode("POST");
		zentetix_CreditCardRequest.setResp_type(33);
		zentetix_CreditCardRequest.setPostParams(getParamsCreditCardTypeRequest());
		zentetix_CreditCardRequest.run();
	}

	// Adds the payment and contact details to every Room node of the server's XML
	private String updateXML(InputStream is) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException{

		// The reply stream is parsed into a DOM and normalized before the Room nodes are selected.
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(is);
		doc.getDocumentElement().normalize();

		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath = xpathFactory.newXPath();


		XPathExpression ourPrice = xpath.compile("//Room");
		NodeList nodeList = (NodeList) ourPrice.evaluate(doc,
				XPathConstants.NODESET);

		// The selected card type is read once for all nodes. With no selection, for example when
		// the card list is empty, an empty Cardtype is written.
		Object selectedCardType = card_type.getSelectedItem();
		// Seven elements are appended to each matched Room node in a fixed order, after any
		// existing children. Two Room nodes get two full sets, and no Room node leaves the
		// document unchanged.
		for (int i=0; i<nodeList.getLength(); i++){
			Node node = nodeList.item(i);
			appendXMLElement(node, doc, "Cardtype",selectedCardType != null ? selectedCardType.toString() : "");
			appendXMLElement(node, doc, "Cardholder",name.getText().toString());
			appendXMLElement(node, doc, "Cardnumber",card_number.getText().toString());
			appendXMLElement(node, doc, "Cardexpiry",expire.getText().toString());
			appendXMLElement(node, doc, "Cvv",ccv.getText().toString());
			appendXMLElement(node, doc, "Submitby",mail.getText().toString());
			appendXMLElement(node, doc, "Telephone",phone.getText().toString());
		}
		// Can return null if serialization fails; see getStringFromDocument.
		return getStringFromDocument(doc);
	}

	private void appendXMLElement(Node node, Document doc, String key,
								  String txt) {
		// The value is set as text content, so characters such as & or < in user input are escaped
		// when the document is serialized.
		Element element = doc.createElement(key);
		element.setTextContent(txt);
		node.appendChild(element);

	}

	/**
	 * Serializes the whole document with a default identity transformer. On a transform error it
	 * prints the trace and returns null.
	 */
	public String getStringFromDocument(Document doc){
		try
		{
			DOMSource domSource = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.transform(domSource, result);
			return writer.toString();
		}
		catch(TransformerException ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

	private List<NameValuePair> getParamsBBLiveryRequest() {
		List<NameValuePair> params = new ArrayList<>();
		// The method name selects the booking operation. lat and lng come from the current GPS
		// position, and token from the signed-in session.
		params.add(new BasicNameValuePair("method", "bookReservationRequest"));
		params.add(new BasicNameValuePair("lat", gps.getLatitudeString()));
		params.add(new BasicNameValuePair("lng", gps.getLongitudeString()));
		params.add(new BasicNameValuePair("userid", getResources().getString(R.string.user_id)));
		params.add(new BasicNameValuePair("token", MIAAuthenticationService.getInstance().session.getToken()));
		params.add(new BasicNameValuePair("lang", LocaleUtils.getInstance().getLocale(this).getLanguage()));
		params.add(new BasicNameValuePair("mode","returnxml" ));
		params.add(new BasicNameValuePair("checkin_date", checkin_date));
		params.add(new BasicNameValuePair("checkout_date", checkout_date));
		params.add(new BasicNameValuePair("property_id", property_id));
		params.add(new BasicNameValuePair("room_id", room_id));
		// The guest name is first name and surname joined by one space, so two empty fields give "
		// ".
		params.add(new BasicNameValuePair("guest_name", name.getText().toString() + " " + surname.getText().toString()));
		params.add(new BasicNameValuePair("total", price));
		params.add(new BasicNameValuePair("pax", pax));
		params.add(new BasicNameValuePair("status", "1"));
		return params;
	}

	/**
	 * Only the method name and property id are needed to list the accepted card types.
	 */
	private List<NameValuePair> getParamsCreditCardTypeRequest() {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("method", "getAcceptedCardsByProperty"));
		params.add(new BasicNameValuePair("property_id", property_id));
		return params;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a 200 result from the reservation screen started with code 200 passes the result up
		// and closes this form. Any other result leaves the form open.
		if(requestCode == 200 && resultCode == 200){
			setResult(resultCode);
			finish();

		}
		super.onActivityResult(requestCode, resultCode, data);

	}


}
