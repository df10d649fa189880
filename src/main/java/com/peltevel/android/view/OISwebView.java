/*
 * Shows a web page in a vertical layout that stacks a JavaScript-enabled web pane above a bottom
 * bar of stop/reload, back, forward and open-in-browser buttons. The view starts hidden; touch
 * loads a URL and shows it, and hide or close clear the pane's view, cache, history and focus and
 * hide it again. The only difference between the two is that close also tells the registered
 * CloseListener, and close is also what runs when the inner window reports its own close. The
 * stop/reload button's action and icon follow the isLoading flag, which the page client's start
 * and finish callbacks keep up to date.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.peltevel.android.model.OISmodel;

import java.io.ByteArrayInputStream;

/**
 * WebView with a navigation button bar
 *
 */
public class OISwebView extends LinearLayout {
    
    /**
     * Optional; close() checks it for null before calling it, so leaving it unset just means
     * nobody is told.
     */
    private CloseListener   cListener;
    private ImageButton     backButton, forButton, loadButton, expButton;
    private Context         context;
    /**
     * Starts true to match the cancel icon set at construction, so a tap before the first client
     * callback stops loading rather than reloading.
     */
    private boolean         isLoading = true;
    /**
     * The page pane that every button, hide, close and touch act on.
     */
    private OISwebViewWindow       web;
    private OISwebViewClient       webClient;

    /**
     * Base64-encoded images that base2bmp turns into the button icons; cancel and refresh swap on
     * the load button as loading starts and finishes.
     */
    private static final String 
                    iconBack = "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAQAAADZc7J/AAAAAmJLR0QA/4ePzL8AAAAJcEhZcwAAAEgAAABIAEbJaz4AAAAJdnBBZwAAACAAAAAgAIf6nJ0AAAITSURBVEjHzZVNaxNRFIbfc2cmH62SllkYg4UuFKpMhW4FbXEhqFRnpCBi/Qt26f8QXAjSVeJ0I1qR7utGkWIUhdJa6EfMdJMqph9J08w9LhKbTJMZJwak58JdXHgfznnPvecCxzsIojt5bad/lmv9dL4ncgJqAELxORdg6KkHV69/EVg5kP4A4XMqoUcnHxsvtUfXKuOMzgACEnps0jYsCdfsiZ+jyKEjIQB1+XPDkuCsNrFRmkUFBA4H8MrV204+g2XQFd8qKFieS2MZYkDmEAbQkLvAR810cmksQRGybRP4aAnNcvqsTazlprEEWnAlo906kgGBG8m/x3i+MB9fLEV9rCP8wnYzgMDQo/ftYUsy74qp/fzPhFLWyM865cPG5jR2QGC1Xo8Wu/vi4o1qlVTq5WcRSgHwv3/KTXfzJHY8HhA1+dnB81HrgoPSzB3VNkzJvCse7js/EmpQCdm814NDE23DlOB3uPW98Da2WA5tYlMbbcN0QZ9Ua3Utg1VQlkcCS2g8Z4bAXnVlNmkkh2RSXtbnzhYdFJ4qAkxoXS0ALwIpdywxN1h0UGAxwMUQGXgRp4ZwWo711RBFGsV6KEAbxJvBbQdb676NbR1pXoR7Sc/o1QW44QcKICGwVU7f+/pKQHm9V/7GFQBBc80HrJ+Zsp7A1JTOpH+CALWfLsQjvYFj/S8IdPGx1MRdfW3/J34DjnPp5lyvwTQAAAAldEVYdGRhdGU6Y3JlYXRlADIwMTEtMDEtMjhUMjI6NDc6NTMtMDg6MDCkTnLJAAAAJXRFWHRkYXRlOm1vZGlmeQAyMDExLTAxLTI4VDIyOjQ3OjUzLTA4OjAw1RPKdQAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAAAAASUVORK5CYII=",
                    iconCancel = "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAQAAADZc7J/AAAAAmJLR0QA/4ePzL8AAAAJcEhZcwAAAEgAAABIAEbJaz4AAAAJdnBBZwAAACAAAAAgAIf6nJ0AAAKsSURBVEjH7ZRNTxNRFIbfe5uBxBUt0CHSTr8M7coNQtp0hp1xhRohJnwUdhL/inv1B1BZkBKJpujGDbSJrlkayjBtCUUK0yZDAuPc62Km35QYXerZzE3OOc/cOfeZC/yPrnCRYQLSN02GiYvc1k+6nr+RdXUUcMTwSNBZDXSCV9tSUVQpuOBnszBx1o5oAlyEc8QSK6/uf7tbK0KvUh+vOzkfDikYgr7Ft1PHkVIZZy7CnRxtACYBYPLF2MLVRsS7ijBYifqc9hIFQ8i7kr63cLU2hkmnunMHZQKg9jUw7VGshCcbMIo4r9MQd0OjYAh7UxlJMXeFtQPjI+pl0gMYhEVQM0qfAnG3bMYdhE51Aoawd3lLUsw94blW2cARyCC3eifKQWijWDZzwrxWSaMAICwuZyTZzAlz2mkaBVCwVhdtLQl8DBSF0/S8lhNkMyOJKQQQEFMZB2i3R9vae07cGVhYXN6SkmZ+4OkBsB1JXjf3Q32shFsAbYjUlpQ0dykww/LCnFZZv6n9RueCUCkYgu7FD0GZATn6WL3YgAoaZGpPNe0FkMZMOXcW4OB93tahsvMJ9rmLq+9DirVLj8gMS47uhOxDbdnZB9AaYkaSzfzAs8NNPTkiX8fdDbW6ER2AqO18y4Tij/XL/WyoXa06fcgL/QBVpz0jKQ2RVNSM4k4g7lGaiAIFvwEwCIuA2wYo5l5TGxCcG8Wsg9iRDBU6yAguuwEWAYdfXNoMKm3WhZib69RGJDzKz8RQdtzQULvs/ZmmSRmYff3gyXXeNaedvrO10aDDx+sU54aWDcaHZGtU3GbYnyLH3YATwgGzErkz9PL7cRpqy7q6jbgwjr6Mj4lvTkqfcVYhHL1BAMSwJPgB0ImOVBSggODHEmJA/2v3Dy7Vbq/+8lr/N+MXW10/c/oWXk4AAAAldEVYdGRhdGU6Y3JlYXRlADIwMTEtMDEtMzFUMTM6NTc6MDEtMDg6MDBBlYuHAAAAJXRFWHRkYXRlOm1vZGlmeQAyMDExLTAxLTMxVDEzOjUwOjE1LTA4OjAw6vEMzwAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAAAAASUVORK5CYII=",
                    iconExport = "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAQAAADZc7J/AAAAAmJLR0QA/4ePzL8AAAAJcEhZcwAAAEgAAABIAEbJaz4AAAAJdnBBZwAAACAAAAAgAIf6nJ0AAAK1SURBVEjH7ZRPSFRRFMa/c997M9nMqKn9GTUzikI3/ZGhDDHaRIugopWLiDIiCKlFEBXUrpBWSZBIIUS7hEopjQQhS1KyqNCyMAkcTc1khhz1zbv3tJgZm5k3I0a0CDqb++7l3N89937fO8C/EwT6KxBt0ZuL4UbQjtAjwzKEYNJeHOSR2BKAMNagnp4RFFzrqnKzetp2PO8Kg8C/VzcB8Gy7MN545jqOCS9AcXXQ/MgowVaoRLpHZPD4a4fTXL95U6fXrR6JmpHPD4+8bFRJAMZF1FbfqPRZlqAoQpFOXdalqcxQVV75klJZxIo1fNXOhe68sJoxHbmK/otjUKX1Ybo97DIUA0xucyzcqs4vPZ6fwRwmgDQyscqqc7+v6O7FxwQAwBBMomWu4V7WREAHnOG5ko1lLd4SwRIgzYSumB34ZFRPdrfvGuwAVJwKEYk1OHSMBoY0Tcq5Yl/Zg9Vey5K6eCpuBwfNppxcaqYTQ6P30ddBmQgCAETiiyuGAC4ruDwH6oq8YcmWdtLc2XXrZv+Y6bw6s69nsgF9EDoHE30Q5zUGzjJ8pzdsD0socehHU1vnkwpVsGX/RM+7grv+EASUNb8hqYLoe7ryy446wJq4Ipva8biSCSOBlaK80G8AeoLQqQEFuwuLJXhAXBtAB8AMZ0Fp/XKPAwZgYWEAABSVu6AgWq3vrxCK5BhSSIvtJrYDGEDOWgEGvQlhOOY1JqJU/7OeYg3knjb8mNS/SIQQPTRdO0gJwNvDLrZmLWsY36I1pW0mdgAD6A32InY0NEiAaTEAjtqTNUgAIuIKCWYipXgxAAdjTzabSUkeCDY8mmTYVYgDOLQZqs065dMoOY/AnCGzIXW7alFACY1xwF8zsUKla1eMWb3fj2mbYnHfBvLSGCuWO2UH/HHQArPUN/kftvgJah8N02s0QRkAAAAldEVYdGRhdGU6Y3JlYXRlADIwMTEtMDEtMjhUMjI6NDc6NTMtMDg6MDCkTnLJAAAAJXRFWHRkYXRlOm1vZGlmeQAyMDExLTAxLTI4VDIyOjQ3OjUzLTA4OjAw1RPKdQAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAAAAASUVORK5CYII=",
                    iconFor = "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAQAAADZc7J/AAAAAmJLR0QA/4ePzL8AAAAJcEhZcwAAAEgAAABIAEbJaz4AAAAJdnBBZwAAACAAAAAgAIf6nJ0AAAIJSURBVEjHxZVNTxNRFIbfc2f6RTVQS2I/hmpNrBkhRiAxuqG4cWMMbVyVsvIPsPVvSOJGthjdaFtIiIl/wYQF7nQhMbAqC4eETpm597ootdjOvaMQ47mLmcV5nzkfb+YC/zuM0Ax2ETyBTp/nqcCkMWlG/VKEi44aoQEIwHAfV2qO5XzFMRjkX3YocfLk+aNGZG0mtoI0RHCuCkAARRM3l8bAq+LNTFyJULdA4H77w7WHE1lhY/pqK+MHNqIELGCPcHh0sF1cHNchlIA9TMFhaDv7esQAQMPHIQZpoO0cbN8oT2S5LaczowitEyU+yVeEtvPtY2ExnZG2GEUMDHIZ48GbBiW6HXuyvJW/D1CDLX92N3AI6mUTAILEpeyzewVwRSUU937wfOpFLCmIGqy2233dR5j978/mmykVoOcXySGJfFT5+ztPfXcdns5Iwc4YzPvXe7+Co539iqFtwc9dWYslhUlNo7brvoXXa+GPhhjvuvbkwqb1AKAmq40MURM7mCVIFK/XG8W7PmTTOJUziOE1BqAYBAPHLWulmZv3gFH52SHK4TMlBYGjZC23svMeKEiu2UIZ3wkCJaveys/5Z3r/Ta6bAUGilKtvaeW6H4pENLH0rjDn6eRqgATkSefL5jEMnTwkIgYq1ZfWKtI4z/1gUhKJKN02Uwj1i3qQoRdLeLCLyf99/ASYS+VLgZMvYQAAACV0RVh0ZGF0ZTpjcmVhdGUAMjAxMS0wMS0yOFQyMjo0Nzo1My0wODowMKROcskAAAAldEVYdGRhdGU6bW9kaWZ5ADIwMTEtMDEtMjhUMjI6NDc6NTMtMDg6MDDVE8p1AAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAABJRU5ErkJggg==",
                    iconRefresh = "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAQAAADZc7J/AAAAAmJLR0QA/4ePzL8AAAAJcEhZcwAAAEgAAABIAEbJaz4AAAAJdnBBZwAAACAAAAAgAIf6nJ0AAAQGSURBVEjHpZVLbJRVFMd/537fN286tFPagOmDpiQEDCCWRzBsbOUlRNBEVoqPBb4wwQRlYaLGRHCBj2BiYoyRiATRaCq6QCUhQSlCFwKCCWiBloIdCmNLZzrMzHePiwKdaQtKOJubnHvP/zz/58IdinNbryVgLKZUdavnN24VUAT9354cgf0kilTGQLiCFTSUunXH9Kw+eAsrqWYcDhl66bFpyiKrV8zf5dARp+9mAEYsaGRc5t7KmfMmzohVu56k/FPZ/Rc7jlK9Zfb0/K4QvKobxgYISE63yZrZZQ+8NvlRr86KRVEMsb74V/V5u8YecUOxLBsYM4UIGX3dWbPkocVbIzW+5sRJuRdQElLlx/NPixq0UqLRrIM/BkAVSVRk6bPLPvBM3jp7ve1X2v4+3yeaCE+pfj8xzRbEI6qJ0KUgmeGOXAMoJymoND2yaKtnCil3/eC2duegnNPBPdKyZE7NZFVE0bBWhk4GyRRVbejoF5R4fcs7EadwyX24d9uundv9k+MGfW25f+2yL8eHRRzXUSdoElHCjK6BwYemF+pqCzjrM/taOfiYYFKWQHBW2Htl4IoM+jmyeZXfksX+r4+EoAQmPH/g7sbc9+7yfbpjCl1cHcryLqrJYslhKQBpUhh0RA2AqvsmNlqcL/o5JCpG7TV9N92jRs2OTEFQqqZH8Xu8th66wdHCaEaAJUAtYcKcpWeoE8MRlNU4aEqT/WShMEybG8FigKkLnmhx+4MftX3+6UqV4S4AdHrHvT3eYG6jvQXpxq+OvhFc5wViq4wUpaDAiU1737LkObqZzYKWUBkABx9CcUOh16bTakcCJHVHUdiM5H6MAYsJ1c8w0EW+VyiXlBanIEvlPerAYHBxCREmPjw0AwaoX9x4j8UcyNIJKSlto/4kP+I3xeYZGwiIU+YiE73OfOcOujCC2lAg2/xcOYUL3u4znAZRLWVjXpHI3K/nTc2JCSBaSbu3sgsfyui3c4KHl785a5FFPiucaqc/KmktjQDlGf14oCJXk7ciCB3y5Onz2zmPlHOl4fCiTTM2uviHA2+foA3ypVwAmCVHlHRSkIK46jsvDhy/EKjL12o0Wftg48vjF1r8Tu+pnsu7GUByo0aZ3wUl84+CqEH9TyLH5v41P2sTzkyZ5ksB0x54vOePnZws3s9FAD5AutdHLtPlNFHlN2uzDxRUxVz0PixsOdb/HX8icb3pUiWdyhFZm2rtWFXXXD7NrcLQR6f+Mth67uyh6K9Du6ivyGAkQKbbWXe19Yd3966f9E2DTArHjQxm/Euc4TTprMhQ724iAkwIvxR8sEYaqLiuEwgC4Mkt/7Eh+ZmYt9BAQBDHLJAoyrdUCEb+27gkkjuQ2zT/F1cCmQQ4PpThAAAAJXRFWHRkYXRlOmNyZWF0ZQAyMDExLTAxLTI4VDIyOjQ3OjUzLTA4OjAwpE5yyQAAACV0RVh0ZGF0ZTptb2RpZnkAMjAxMS0wMS0yOFQyMjo0Nzo1My0wODowMNUTynUAAAAZdEVYdFNvZnR3YXJlAEFkb2JlIEltYWdlUmVhZHlxyWU8AAAAAElFTkSuQmCC";

    /**
     * Listener notified when the view is closed
     *
     */
    
    public interface CloseListener {
        /**
         * Called only from close(), after the view has been cleared and hidden, never from hide().
         */
        void onClose();
    }
    
    /**
     * The two fields are built before init() and initGui() run, because init configures web and
     * attaches webClient, and initGui registers the client listener.
     */
    public OISwebView(Context context) {
        super(context);
        web = new OISwebViewWindow(context);
        // Routes the inner window's own close request through close(), so it clears state and
        // reaches this view's CloseListener the same way as a direct call.
        web.setCloseListener(new OISwebViewWindow.CloseListener() {
            
            @Override
            public void onClose() {
                close();
            }
        });
        webClient = new OISwebViewClient();
        this.context = context;
        // context must already be assigned here, because initGui uses it to create the bar and
        // every button.
        init();
        initGui();
    }
    
    private void init() {
        WebSettings settings = web.getSettings();
        // JavaScript runs, but scripts cannot open windows on their own and multiple windows are
        // off, so navigation stays in this single pane.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(true);
        web.setWebViewClient(webClient);
        web.setClickable(true);
        // Hidden from the start; only touch() makes it visible.
        this.setVisibility(View.GONE);
        this.setOrientation(VERTICAL);
        // Attaches the slide-in animation built by animation() to this layout once, at
        // construction.
        this.setAnimation(animation());
    }
    
    /**
     * Decodes a Base64 PNG string into a Bitmap. Each call decodes
     * again, so the load-button icon is rebuilt on every page start and finish.
     */
    private Bitmap base2bmp(String base){
        // DEFAULT flags accept standard Base64, and decoding happens entirely in memory with no
        // file or resource lookup.
        byte[] decodeBase64 = Base64.decode(base, Base64.DEFAULT);
        ByteArrayInputStream bais = new ByteArrayInputStream(decodeBase64);
        return new BitmapDrawable(bais).getBitmap();
    }
    
    private void initGui() {
        
        //-------------------
        //WebView
        //-------------------
        
        LayoutParams webPara = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
        // WRAP_CONTENT height with weight 1.0 lets the pane take whatever vertical space the
        // fixed-height bar leaves.
        addView(web,webPara);
           
        //--------------------
        //BOTTOM -- Button Bar
        //--------------------
        
        LinearLayout bottom = new LinearLayout(context);
        // Converts 40 dp to pixels, truncating; for example a density of 1.5 gives 60 px, and 1.33
        // gives 53.2, cut to 53.
        int height = (int) (40*context.getResources().getDisplayMetrics().density);
        LayoutParams botPara = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        bottom.setGravity(Gravity.CENTER_HORIZONTAL);
        this.addView(bottom,botPara);
        // Uses a platform drawable, so the bar's look depends on the device's built-in resources.
        bottom.setBackgroundResource(android.R.drawable.bottom_bar);
        
        //-----------------------
        //STOP/RELOAD Button
        //-----------------------
        loadButton = new ImageButton(context);
        // Starts on the cancel icon because isLoading starts true.
        loadButton.setImageBitmap(base2bmp(iconCancel));
        loadButton.setOnClickListener(new ImageButton.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // One button does two jobs: it stops a page still loading, and once the client has
                // reported a finish it reloads the current page.
                if (isLoading) {
                    web.stopLoading();
                } else {
                    web.reload();
                }
            }
        });
        bottom.addView(loadButton);
        
        //-----------------------
        //BACK Button
        //-----------------------
        backButton = new ImageButton(context);
        backButton.setImageBitmap(base2bmp(iconBack));
        backButton.setOnClickListener(new ImageButton.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                web.goBack();
            }
        });
        bottom.addView(backButton);
        
        //-----------------------
        //FOWARD Button
        //-----------------------
        forButton = new ImageButton(context);
        forButton.setImageBitmap(base2bmp(iconFor));
        forButton.setOnClickListener(new ImageButton.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                web.goForward();
            }
        });
        bottom.addView(forButton);
        
        //---------------------
        //EXPORT BROWSER Button
        //---------------------
        expButton = new ImageButton(context);
        expButton.setImageBitmap(base2bmp(iconExport));
        expButton.setOnClickListener(new ImageButton.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Hands the pane's current address to whatever app handles a VIEW intent for that
                // URI.
                Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(web.getUrl()));
                // A new-task flag lets startActivity run from a context that is not an Activity,
                // which this view cannot assume about the model's context.
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                OISmodel.getContext().startActivity(browserIntent);
                // hide(), not close(), so opening the page elsewhere does not notify the
                // CloseListener.
                hide();
            }
        });
        bottom.addView(expButton);
        
        // Keeps isLoading and the load icon in step; each callback sets the flag first so the next
        // tap on the load button matches the icon just drawn.
        webClient.setClientListener(new OISwebViewClient.ClientListener() {
            
            @Override
            public void onFinish() {
                isLoading = false;
                // Each switch decodes the icon string again rather than reusing a stored bitmap.
                loadButton.setImageBitmap(base2bmp(iconRefresh));
            }
            
            @Override
            public void onStart() {
                isLoading = true;
                loadButton.setImageBitmap(base2bmp(iconCancel));
            }
        });
        
    }
    
    private Animation animation() {
        // Moves from a Y offset of the parent's full height to zero with no X movement, so the
        // layout slides up from below into place.
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        // 200 ms, and the accelerate interpolator makes the motion start slowly and finish fast.
        anim.setDuration(200);
        anim.setInterpolator(new AccelerateInterpolator());
        return anim;
    }
    
    /**
     * Clears the page, cache (including disk files, per the true argument), back/forward history
     * and focus, so the next touch() starts with no leftover history, then hides without notifying
     * the listener.
     */
    public void hide() {
        web.clearView();
        web.clearCache(true);
        web.clearHistory();
        web.clearFocus();
        setVisibility(View.GONE);
    }
    
    /**
     * The same cleanup and hiding as hide(), followed by the CloseListener callback when one is
     * set.
     */
    public void close() {
        web.clearView();
        web.clearCache(true);
        web.clearHistory();
        web.clearFocus();
        this.setVisibility(View.GONE);
        if(cListener != null) {
            cListener.onClose();
        }
    }
    
    /**
     * Replaces any earlier listener; passing null turns notification off.
     */
    public void setCloseListener(CloseListener closeListener) {
        cListener = closeListener;
    }
    
    /**
     * Starts loading before making the view visible, then moves focus to the pane so keys and
     * touches go to the page rather than the buttons.
     */
    public void touch(String url) {
        web.loadUrl(url);
        setVisibility(View.VISIBLE);
        web.requestFocus();
    }
}
