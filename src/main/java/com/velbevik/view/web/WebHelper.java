/*
 * Prepares guide HTML for display in Android WebViews and builds small HTML fragments for text
 * views. configureWebView sets up one WebView and the process-wide cookie policy. buildHtmlPage
 * then turns raw guide content into a full page: it fills placeholders and support addresses,
 * points /graphics/ image paths at local files, and wraps the content in a head that links bundled
 * CSS and fonts and hides classes meant for other platforms or features. toStyledSpanned instead
 * turns hand-written HTML into a Spanned, rewriting h2 headings, lists and tables into tags a text
 * view can show, and calls escapeHashColors along the way.
 */
package com.velbevik.view.web;

import android.content.Context;
import android.os.Build;
import android.text.Spanned;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lybianspider.guide.libya.R;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.MtripDao;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public final class WebHelper {

    /**
     * Shared by colorText and the heading rewrite in toStyledSpanned, so both emit the same
     * opening font tag that a caller closes with "'>".
     */
    public static String fontColorPrefix = "<font color='";

    /**
     * Enables JavaScript, DOM storage, zoom gestures without the on-screen buttons, and pages
     * opening extra windows. Cross-origin access from file URLs is turned off. Cookies are
     * accepted globally, and third-party cookies are accepted for this view on Lollipop and later.
     */
    public static void configureWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
    }

    public static String buildHtmlPage(Context c, String html, String picCredits,
                                       BaseMtripActivity activity, boolean hasPOI) {

        // Drops the www prefix from one host name, so links to that site use a single form.
        html = CommonUtils.prepareContent(html).replace("www.guidemaker.example", "guidemaker.example");
        if (hasPOI && activity != null) {
            MtripDao.getInstance(activity.getApplicationContext());
        }
        String mailSupport = AppSettings.getSupportEmail();
        html = html.replace("[SUPPORT_EMAIL]", mailSupport);
        html = html.replace("img alt=\"\" src=", "img src=");
        String gfxPath = StoragePaths.getInstance(c).getGraphicsPath();
        html = html.replaceAll("url\\(/graphics/(.+?)\\.(png|jpg|gif|jpeg|PNG|JPG|GIF|JPEG)", "url(file://" + gfxPath + "/$1.$2");
        // Does the same for quoted attribute values, such as src="/graphics/a.jpg", and keeps both
        // quotes in the output.
        html = html.replaceAll("\"/graphics/(.+?)\\.(png|jpg|gif|jpeg|PNG|JPG|GIF|JPEG)\"", "\"file://" + gfxPath + "/$1.$2\"");

        // Replaces #VERSION# with the displayed version, adding a small picture-credit line when
        // credits are given.
        if (!CommonUtils.isEmpty(picCredits))
            html = html.replace("#VERSION#", String.format(
                    "v%s <br/> <span style='font-size:8px'> Guide picture: Creative commons - %s </span>",
                    c.getString(R.string.userDisplayedVersion),
                    picCredits));
        else
            html = html.replace("#VERSION#", "v" + c.getString(R.string.userDisplayedVersion));

        String css = "";
        css += " .iphone { display:none;} .android {display:block;}";
        css += " .journal {display:none;} ";
        // The genius class is hidden only when the guide cache reports no genius feature. If
        // reading the cache throws, the error is logged and the class stays visible.
        if (hasPOI) {
            try{
            if (!GuideCache.get(c).hasGenius)
                css += " .genius {display:none;} ";
            } catch (Exception ignored) {
                AppUtils.logException(ignored,false);
            }
        }
        css += " .pay {display:none;} ";
        css += " .mtrip-attribution {display:none;} ";
        html = html.replace("support@guidemaker.example",mailSupport);
        html = html.replace("GuideMaker","Sample Tours Co");
        css += " .online {display:none;} ";
        // Three font-family names (RobotoCondensed-Bold, OpenSans-Regular and
        // droid-sans-arabic-regular) all load the same bundled file, so content naming any of them
        // renders in that font.
        String head = "<head> "
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\"/> "
                + "<link href=\"file:///android_asset/css/new_global.css\" rel=\"stylesheet\" type=\"text/css\" /> "
                + "<link href=\"file:///android_asset/css/custom.css\" rel=\"stylesheet\" type=\"text/css\" /> "
                + "<style > .android {} .full { width:100%;}"
                + " @font-face { font-family: 'mtrip'; src: url('file:///android_asset/fonts/mtrip.ttf'); }"
                + " @font-face { font-family: 'RobotoCondensed-Bold'; src: url('file:///android_asset/fonts/droid-sans-arabic-regular.ttf'); } "
                + " @font-face { font-family: 'droid-sans-arabic-regular'; src: url('file:///android_asset/fonts/droid-sans-arabic-regular.ttf'); }"
                + " @font-face { font-family: 'OpenSans-Regular'; src: url('file:///android_asset/fonts/droid-sans-arabic-regular.ttf');}"
                + " body {font-family: droid-sans-arabic-regular;} "
                + css
                + "  </style> "
                + "</head>";
        html = head + "<body style=\"padding:10px 10px 0px 10px; margin:0px;font-family:droid-sans-arabic-regular, Arial, Helvetica, sans-serif; font-size:15px;\">  "
                + html + "</body>  ";
        // These run after wrapping, so they strip comment markers from both the head and the body,
        // and any text that sat inside HTML comments becomes visible page content.
        html = html.replaceAll("-->", "");
        html = html.replaceAll("<!--", "");

        return html;
    }

    /**
     * The text that shares a page: its address, or the fallback when there is none.
     */
    public static String buildShareText(String url, String fallback) {
        return CommonUtils.isBlank(url) ? fallback : url.trim();
    }

    public static String bold(String data) {
        return "<b>" + data + "</b>";
    }

    public static String underline(String data) {
        return "<u>" + data + "</u>";
    }

    /**
     * Coloring text
     *
     * @param data  Text to colored
     * @param color Color definition string
     * @return Colored string
     */
    public static String colorText(String data, String color) {
        // A null or empty color returns the text unchanged and unwrapped.
        if (color != null && color.length() > 0)
            return fontColorPrefix + color + "'>" + data + "</font>";
        else
            return data;
    }

    public static String strong(String data) {
        return "<strong>" + data + "</strong>";
    }

    /**
     * Always renders as a 10px gray underlined Arial link, and has a leading space so it can
     * follow other text.
     */
    public static String styledLink(String url, String caption) {
        return " <a href=\""+ url +"\" style=\"font-family:Arial, Helvetica, sans-serif;font-size: 10px;font-weight: normal;color: #999;text-decoration: underline;\">" + caption + "</a>";
    };

    /**
     * The URL serves as both the target and the visible text.
     */
    public static String plainLink(String url) {
        return "<a href='" + url + "' >" + url + "</a>";
    };

    /**
     * The lazy group matches up to the nearest closing tag. Because "." skips line breaks, a
     * heading that spans lines is not matched.
     */
    private static final Pattern headingPattern = Pattern.compile("<h2>(.+?)</h2>");

    // To parse directly manually written strings
    public static Spanned toStyledSpanned(String text, Context c) {
        // Returns null for empty input or when any step throws; the exception is logged.
        Spanned result = null;
        try {
            if (CommonUtils.isEmpty(text))
                return result;
            // Masks off the alpha byte of the ARGB color and prints six hex digits, so 0xFF1A2B3C
            // becomes "#1A2B3C".
            String mainColor = String.format("#%06X", 0xFFFFFF & AppUtils.getColor(c,R.color.TGMainColor));
            Matcher m = headingPattern.matcher(text);
            // The matcher walks the unchanged pattern input while text is rewritten. Each replace
            // call upper-cases every occurrence of that heading's text anywhere in the string.
            while (m.find()) {
                String original = m.group(1);
                String upper = original.toUpperCase();
                text = text.replace(original, upper);
            }

            // Colors each heading in the main color and shrinks it three small levels, because
            // headings are otherwise rendered large.
            text = text.replaceAll("<h2>", "<h2>" + fontColorPrefix + mainColor + "'><small><small><small>");
            text = text.replaceAll("</h2>", "</small></small></small></font></h2>");
            // The text renderer shows no list markup, so each item becomes a new line starting
            // with a bullet.
            text = text.replaceAll("<li>", "<br/>&#8226; ");
            text = text.replaceAll("</li>", "");
            text = escapeHashColors(text);

            // Flattens tables: each row starts on a new line, and cells are indented with an em
            // space and separated by a space.
            text = text.replaceAll("</tr>", "");
            text = text.replaceAll("<tr>", "<br>");
            text = text.replaceAll("<td>", "&emsp;");
            text = text.replaceAll("</td>", " ");

            result = AppUtils.fromHtml(text.trim());
        } catch (Exception pe) {
            AppUtils.logException(pe,false);
        }
        return result;
    }

    // Normalizes image tags and escapes '#' in inline color values.
    public static String escapeHashColors(String html) {
        html = html.replace("img alt=\"\" src=", "img src=");
        // For example, style="color:#ff0000" becomes style="color:\#ff0000".
        html = html.replace("color:#", "color:\\#");

        return html;
    }
}
