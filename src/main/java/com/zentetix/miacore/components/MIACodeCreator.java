/*
 * Generates a barcode bitmap from text and sends it out as the "image" signal. onCreate reads the
 * barcode kind and the pixel size from the component's JSON args. The "set_text" and "set_type"
 * receptors change the text and the kind, and "create" encodes the current text with
 * QRCodeEncoder, then fires "onImage" with the bitmap. The text has to be set before "create".
 */
package com.zentetix.miacore.components;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.WriterException;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.QRCodeEncoder;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

import java.util.StringTokenizer;

/**
 * The second entry of each pair names a private method of this class that takes one Object value.
 */
@Receptors ({
		@Receptor({"create", "receptCreate"}),
		@Receptor({"set_text", "receptText"}),
		@Receptor({"set_type", "receptType"})
})

@Signals ({
		@Signal({"image", "onImage"})
})

public class MIACodeCreator extends MIABaseComponent {

	// Pixel size of the generated image: 128 dp scaled by screen density by default, or raw pixels
	// from "image_size" when that value is well formed.
	private int width;
	private int height;
	private String type = null;
	private String text = null;
	
	@Override
	public void onComponentsReady() {
		super.onComponentsReady();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		
		// SET TYPE FROM JSON
		JSONObject args = getComponent().optJSONObject("args");
		String type = args.optString("type");
		setBarcodeFormat(type);
		
		// SET IMAGE SIZE FROM JSON
		this.width = (int) (128 * getResources().getDisplayMetrics().density);
		this.height = (int) (128 * getResources().getDisplayMetrics().density);
		// "image_size" is read as "{w,h}": braces are stripped and the rest is split on commas.
		// "{200,150}" gives width 200 and height 150, truncated from floats. A missing key, a
		// count other than two, or a non-number throws and keeps the defaults; both values are
		// parsed before either is assigned.
		try	{
			String s = args.optString("image_size");
			s = s.replace("{", "");
			s = s.replace("}", "");
			StringTokenizer tk = new StringTokenizer(s, ",");
			if (tk.countTokens() != 2)
				throw new Exception();
			String width = tk.nextToken();
			String height = tk.nextToken();
			float w = Float.parseFloat(width);
			float h = Float.parseFloat(height);
			this.width = (int)w;
			this.height = (int)h;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		componentIsReady();
	}
	
	private void receptCreate(Object value) {
		
		// GENERATE IMAGE
		Bitmap bitmap = null;
		try {
			// The image is square, with the smaller dimension as its side: 200 by 150 gives 150.
			// On a WriterException no signal is fired.
			bitmap = QRCodeEncoder.encodeVCodeAsBitmap(text, Math.min(width, height), type);
		} catch (WriterException e) {
			e.printStackTrace();
			return;
		}
		
		// FIRE SIGNAL
		fireSignal ("onImage", bitmap);
		
	}
	
	private void receptText(Object value) {
		// A null value clears the text; any other value is stored through String.valueOf.
		text = value != null ? String.valueOf(value) : null;
	}
	
	private void receptType(Object value) {
		setBarcodeFormat(value != null ? String.valueOf(value) : null);
	}
	
	// Maps the component's format names to the underscore-separated names of ZXing's BarcodeFormat
	// constants; for example "EAN13" becomes "EAN_13". Matching is case-sensitive, so "ean13", an
	// empty string or null all fall to the default, QR_CODE, which means type is never left null.
	private void setBarcodeFormat(String s) {
		switch (s != null ? s : "") {
			case "QRCODE": type = "QR_CODE"; break;
			case "DATA_MATRIX": type = "DATA_MATRIX"; break;
			case "UPCA":   type = "UPC_A"; break;
			case "UPCE":   type = "UPC_E"; break;
			case "EAN8":   type = "EAN_8"; break;
			case "EAN13":  type = "EAN_13"; break;
			case "ITF":    type = "ITF"; break;
			case "CODE39": type = "CODE_39"; break;
			case "CODE93": type = "CODE_93"; break;
			case "CODE128":type = "CODE_128"; break;
			case "CODABAR":type = "CODABAR"; break;
			case "AZTEC":  type = "AZTEC"; break;
			case "PDF417": type = "PDF_417"; break;
			default:	   type = "QR_CODE"; break;
		}
	}
	
	@Override
	public boolean hasUI() {
		return false;
	}

	@Override
	public Object onMessageReceived(String action_id, String from_component,
			Object message) {
		return null;
	}
}
