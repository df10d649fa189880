// Scales the ad image (id "ad") to the page: scaleMode "original" keeps its size, "scale" fits it
// keeping its aspect ratio, "noasp" stretches it to the page. It is centred in the page.
function scaleAd() {
	var img = document.getElementById("ad");
	if (!img || !img.naturalWidth || !img.naturalHeight) {
		return;
	}
	var pageWidth = window.innerWidth, pageHeight = window.innerHeight;
	var width = img.naturalWidth, height = img.naturalHeight;
	if (scaleMode == "scale") {
		var ratio = Math.min(pageWidth / width, pageHeight / height);
		width = Math.round(width * ratio);
		height = Math.round(height * ratio);
	} else if (scaleMode == "noasp") {
		width = pageWidth;
		height = pageHeight;
	}
	img.style.position = "absolute";
	img.style.width = width + "px";
	img.style.height = height + "px";
	img.style.left = Math.round((pageWidth - width) / 2) + "px";
	img.style.top = Math.round((pageHeight - height) / 2) + "px";
}
