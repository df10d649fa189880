/*
 * Loads one gift voucher by its code from a remote endpoint, shows its product image, title,
 * price, recipient name and message, and lets the user open or mail the voucher PDF. onCreate
 * resolves the voucher code from bundled JSON parameters or the intent and reads the session
 * token. onCreateContentView then binds the views, sends the voucher request and wires both
 * buttons. The reply goes through setUpUIData, which fills the fields that the buttons read. Each
 * button uses the PDF already in the downloads folder, or calls downloadPdf, which saves it and
 * then opens or mails it.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the details of a gift voucher and lets the user open or mail its PDF
 */
public class GiftDetailActivity extends ZenteTixActivity {
	/**
	 * Kept so that a later call to getImage can cancel the load that is still running.
	 */
	private DownloadImagesTask downloadImageTask;
	private ImageView img;
	private TextView title;
	private TextView price;
	private TextView message;
	private TextView doneeName;
	private LinearLayout downloadPdf;
	private LinearLayout sendViaMail;
	/**
	 * Read in onCreate before onCreateContentView, which puts it into the voucher request URL.
	 */
	private String token_user_id = "";
	/**
	 * Filled in onCreate from the JSON parameters or, failing that, from the intent extra; stays
	 * empty if neither supplies it.
	 */
	private String vcode = "";
	/**
	 * These three are filled by setUpUIData from the voucher reply and read by the button
	 * handlers, showPDF, sendMail and downloadPdf.
	 */
	private String pdf_download_url = "";
	private String recipient = "";
	private String pdf_file_name = "";

	/**
	 * Recipient name and message from the reply, reused as the mail body in sendMail.
	 */
	String message_s;
	String donee_name_s;

	/**
	 * Creates the activity with its content view, reads the voucher code
	 * from the parameters and then loads the voucher details
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be in place before onCreateContentView looks up its views.
		setContentView(R.layout.gift_detail_layout, R.id.wrapper);
		// Get bundle values
		HashMap<String, Object> params = Utils.getBundleValues(this);

		try {
			// The "params" entry holds a JSON object: its vcode is taken and every entry is copied
			// into the intent. If "params" or vcode is missing, the exception is only printed and
			// vcode stays empty.
			LinkedTreeMap<String, Object> jsonObject = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(params.get("params").toString(), LinkedTreeMap.class);
			vcode = jsonObject.get("vcode").toString();
			for(Map.Entry<String, Object> entry :jsonObject.entrySet()) {
				Utils.copyBundleValue(entry.getKey(), entry.getValue(), getIntent());
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}

		try {
			// Falls back to the "vcode" intent extra; a missing extra throws inside the try, is
			// only printed, and leaves vcode empty.
			if (vcode == null || vcode.length() == 0) {
				vcode = Utils.getBundleValue(getIntent(), "vcode").toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Must be read before onCreateContentView builds the request URL with it.
		token_user_id = MIAAuthenticationService.getInstance().session.getToken();

		onCreateContentView();
		hideProgressDialog();
	}

	/**
	 * Maps the decoded voucher reply onto the views and the PDF fields; result must hold a
	 * "product" object with image and title, while url, recipient, uniqueid, price, to and message
	 * are each read with a fallback or as null.
	 */
	private void setUpUIData(HashMap<String, Object> result) {
		bgContainer.setImageDrawable(new ColorDrawable(Color.parseColor("#e1e1e1")));

		LinkedTreeMap<String, Object> data = (LinkedTreeMap<String, Object>) result.get("product");
		String product_image = (String)data.get("image");
		String unique_id = (String)result.get("uniqueid");

		getImage(product_image);
		String product_title = (String)data.get("title");
		pdf_download_url = (String) result.get("url");
		// The regex removes every single backslash, so an escaped path such as a\/b.pdf becomes
		// a/b.pdf.
		if (pdf_download_url != null)
			pdf_download_url = pdf_download_url.replaceAll("\\\\","");
		recipient = (String) result.get("recipient");
		// Without a recipient in the reply the session e-mail is used; the value ends up as the
		// mail subject prefix.
		if (recipient == null || recipient.length() == 0) {
			recipient = MIAAuthenticationService.getInstance().session.optString(UserData.KEY_EMAIL);
		}

		try {
			// File.getName keeps only the part after the last separator, so a uniqueid "ab/123"
			// gives "Voucher_123.pdf", and a missing uniqueid gives "Voucher_null.pdf".
			pdf_file_name = "Voucher_"+new File(String.valueOf(unique_id)).getName()+".pdf";
		} catch (Exception e) {}

		String price_str = "";
		try {
			// Price sits at price.data.value and price.data.currency; value "10" and currency
			// "EUR" show "10 EUR". If a level is missing or not a string, the price text stays
			// empty.
			LinkedTreeMap<String, Object> result_price_object = (LinkedTreeMap<String, Object>)result.get("price");
			LinkedTreeMap<String, Object> data_price_object = (LinkedTreeMap<String, Object>)result_price_object.get("data");
			price_str = ((String) data_price_object.get("value")+" "+ (String) data_price_object.get("currency"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		donee_name_s = (String) result.get("to");
		message_s = (String) result.get("message");
		title.setText(product_title);
		price.setText(price_str);
		doneeName.setText(donee_name_s);
		message.setText(message_s);

		Logger.onChannel(Channel.DEBUG, "# GIFT DETAIL ACTIVITY LOADED : pdf_download_url : "+pdf_download_url);
		Logger.onChannel(Channel.DEBUG, "# GIFT DETAIL ACTIVITY LOADED : pdf_file_name : "+pdf_file_name);
		Logger.onChannel(Channel.DEBUG, "# GIFT DETAIL ACTIVITY LOADED : recipient : "+recipient);

	}

	/**
	 * Binds the views, sends the voucher request and wires both buttons; the view lookups come
	 * first because the reply and the click handlers use them.
	 */
	@Override
	public void onCreateContentView() {
		img = (ImageView) findViewById(R.id.pic);
		title = (TextView) findViewById(R.id.title);
		price = (TextView) findViewById(R.id.price);
		doneeName = (TextView) findViewById(R.id.doneeName);
		message = (TextView) findViewById(R.id.message);
		downloadPdf = (LinearLayout) findViewById(R.id.downloadPdf);
		sendViaMail = (LinearLayout) findViewById(R.id.sendViaMail);

		// Requests the voucher for the configured user id, the voucher code and the session token,
		// with both query values URL-encoded.
		HttpBackgroundThread qr_ckeck = new HttpBackgroundThread(GiftDetailActivity.this,"http://api.vendor.example/v2/getuservouchers.php?userid="+getResources().getString(R.string.user_id)+"&vcode="+Uri.encode(vcode)+"&token="+Uri.encode(token_user_id),
				new HttpBackgroundThread.OnDownloadListener() {
					// Errors are ignored here, so after a failed request the views keep their
					// layout text.
					@Override
					public void onError(ResponseObject responseObject, Class<?> invokerClass, String url) {

					}

					@Override
					public void onImageDownloadComplete(ResponseObject responseObject, int callingId, int resp_type, Class<?> invokerClass, String url, String req_mode) {

					}

					@Override
					public void onJSONDownloadListener(ResponseObject responseObject, Class<?> invokerClass, String url, String req_mode) {
						String response_r = Utils.inputStreamToString(responseObject.getInputStream());

						// Gson decodes nested JSON objects in a HashMap as LinkedTreeMap
						// instances, which is the type setUpUIData casts "product" and "price" to.
						final HashMap<String, Object> result = new Gson().fromJson(response_r,HashMap.class);
						// Views may only be changed on the UI thread, so the update is posted
						// there.
						runOnUiThread((new Runnable() {
							public void run() {
								setUpUIData(result);
							}
						}));

					}
		});
		qr_ckeck.setReq_mode("GET");
		qr_ckeck.setResp_type(33);
		qr_ckeck.run();

		downloadPdf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				try {
					PermissionManager.getInstance().buildRequest(BaseAppActivity.activity, new String[]{"android.permission-group.STORAGE"}, new ResponseCallback() {
						@Override
						public void onResponseReady(ArrayList<String> permissionGroup, ArrayList<Permission> denied, ArrayList<Permission> accepted) {
							// The callback goes ahead when any permission was denied, when the
							// denied and accepted counts match, or when the group list contains
							// storage. It then opens the local PDF if it exists and otherwise
							// downloads it with the snackbars shown.
							if (denied.size() > 0 || (denied.size() == accepted.size()) || permissionGroup.contains("android.permission-group.STORAGE")) {
								String pdf_file_path = PathManager.getInstance(mContext).getDownloadsPath(pdf_file_name);
								File pdf_file = new File(pdf_file_path);
								if(pdf_file.exists()) {
									showPDF();
								}
								else {
									downloadPdf(true, false);
								}

							}
						}

					});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		sendViaMail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A file already in the downloads folder is mailed at once, with no permission
				// request.
				String pdf_file_path = PathManager.getInstance(mContext).getDownloadsPath(pdf_file_name);
				final File pdf_file = new File(pdf_file_path);
				if(pdf_file.exists()) {
					sendMail();
					return;
				}

				try {
					PermissionManager.getInstance().buildRequest(BaseAppActivity.activity, new String[]{"android.permission-group.STORAGE"}, new ResponseCallback() {
						@Override
						public void onResponseReady(ArrayList<String> permissionGroup, ArrayList<Permission> denied, ArrayList<Permission> accepted) {
							if (denied.size() > 0 || (denied.size() == accepted.size()) || permissionGroup.contains("android.permission-group.STORAGE")) {

								String pdf_file_path = PathManager.getInstance(mContext).getDownloadsPath(pdf_file_name);
								File pdf_file = new File(pdf_file_path);
								if(pdf_file.exists()) {
									sendMail();
								}
								else {
									// No snackbars; the file is mailed as soon as it is written.
									downloadPdf(false, true);
								}
							}
						}

					});
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		});

		AwesomeTextView downloadPdfIcon = (AwesomeTextView) findViewById(R.id.pdfIcon);
		downloadPdfIcon.setTypeface(FontManager.getInstance(this).getFont("webfont.ttf"));
		downloadPdfIcon.setIcon("f019");

		AwesomeTextView sendViaMailIcon = (AwesomeTextView) findViewById(R.id.emailIcon);
		sendViaMailIcon.setTypeface(FontManager.getInstance(this).getFont("webfont.ttf"));
		sendViaMailIcon.setIcon("f064");
	}

	/**
	 * Sends the downloaded PDF as an attachment through a chooser; the To list holds one empty
	 * address, the subject is recipient plus file name, and the body is donee name plus message.
	 */
	private void sendMail() {
		String[] TO = {""};
		Uri path = Uri.fromFile(new File(PathManager.getInstance(mContext).getDownloadsPath(pdf_file_name)));
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, recipient + " - "+pdf_file_name);
		emailIntent.putExtra(Intent.EXTRA_TEXT, donee_name_s + " - "+message_s);
		emailIntent.setType("application/pdf");
		emailIntent.putExtra(Intent.EXTRA_STREAM, path);

		startActivity(Intent.createChooser(emailIntent, ""));
	}

	private void showPDF() {
		File pdf_file_obj = new File(PathManager.getInstance(mContext).getDownloadsPath(pdf_file_name));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri fileURI = Uri.fromFile(pdf_file_obj);
		intent.setDataAndType(fileURI, "application/pdf");
		// FLAG_ACTIVITY_NO_HISTORY keeps the started activity out of the back stack once the user
		// leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		startActivity(Intent.createChooser(intent, ""));
	}

	/**
	 * Fetches pdf_download_url and saves the body under pdf_file_name in the downloads path, then
	 * mails it if send_to_mail is true or opens it otherwise; show_download_toast adds a start and
	 * a finish snackbar.
	 */
	private void downloadPdf(final boolean show_download_toast, final boolean send_to_mail) {
		HttpBackgroundThread thread = new HttpBackgroundThread(GiftDetailActivity.this, pdf_download_url,
			new HttpBackgroundThread.OnDownloadListener() {
				@Override
				public void onError(ResponseObject responseObject, Class<?> invokerClass, String url) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showErrorDialog(GiftDetailActivity.this.getApplication().getResources().getString(R.string.cannot_download_pdf_now));
						}
					});
				}

				@Override
				public void onImageDownloadComplete(ResponseObject responseObject, int callingId, int resp_type, Class<?> invokerClass, String url, String req_mode) {

				}

				@Override
				public void onJSONDownloadListener(ResponseObject responseObject, Class<?> invokerClass, String url, String req_mode) {
					// A reply without a body shows the same error as a failed request, and nothing
					// is written.
					if (responseObject.getInputStream() == null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String file_err = GiftDetailActivity.this.getApplication().getResources().getString(R.string.cannot_download_pdf_now);
								showErrorDialog(file_err);
							}
						});
						return;
					}

					String pdf_file_path = PathManager.getInstance(mContext).getDownloadsPath(pdf_file_name);

					File pdf_file = new File(pdf_file_path);
					// The file is created first when absent; a creation failure is only printed,
					// and writeFile still runs.
					if(!pdf_file.exists()) {
						try  {
							pdf_file.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					Utils.writeFile(responseObject.getInputStream(), pdf_file);

					if (show_download_toast) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UXUtils.showSimpleSnackBar(GiftDetailActivity.this,"Pdf salvato nella cartella downloads");
							}
						});
					}

					// sendMail and showPDF are called directly here, not through runOnUiThread as
					// the snackbar is.
					if (send_to_mail)
						sendMail();
					else
						showPDF();
				}

			});
		thread.setReq_mode("GET");
		thread.setResp_type(33);
		thread.run();

		// This start snackbar is posted only after run() has returned.
		if (show_download_toast) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UXUtils.showSimpleSnackBar(GiftDetailActivity.this, "Avvio download...");
				}
			});
		}
	}

	private void getImage(String imageUrl) {

		LinearLayout progressBar = (LinearLayout) findViewById(R.id.id_progressBar);

		// Built as CDN base, user id, "/", device width with height 0, "/", then the image path; a
		// width of 1080 gives …/1080x0/<image>. The URL is stored as the view's tag before the
		// task runs.
		String URL =IPConstants.getKeySafely("base_cdn")+IPConstants.getKeySafely("userid")+"/" +widthDevice+ "x0/"+imageUrl;
		img.setTag(URL);

		// Cancels any earlier load so that only the newest request keeps running.
		if (downloadImageTask != null)
			downloadImageTask.cancel(true);

		downloadImageTask = new DownloadImagesTask(widthDevice, getActivity(), progressBar);
		downloadImageTask.execute(img);

	}
}
