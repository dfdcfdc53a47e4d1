/*
 * Builds a screen shell in code: a vertical root holding a colored header bar, a scrolling content
 * column and a footer, and it also colors the window's system bars. Callers add content through
 * the factory methods, which create views styled from the shared Appearance colors and Palette
 * and, except for text, append them to a given parent. Every size goes through dp, so all
 * measurements scale with display density. Buttons and choices share one background recipe built
 * by ripple over shape. Dialogs get a dark or light theme, and show recolors their buttons.
 */
package net.selvelio.oracle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

final class OracleLayout {
    /**
     * Action only selects colors in newButton; SECONDARY matches no branch there, so it keeps the
     * default surface, outline and text colors.
     */
    enum Action {PRIMARY, SECONDARY, STOP, NAVIGATION}

    private final Activity activity;
    final Appearance appearance;
    final Appearance.Palette palette;
    /**
     * root's children are the header, scroll and footer, in that order; content goes into body,
     * which sits inside scroll, while footer stays outside the scrolling area.
     */
    final LinearLayout root;
    final ScrollView scroll;
    final LinearLayout body;
    final LinearLayout footer;

    OracleLayout(Activity activity, Appearance appearance, Appearance.Palette palette, String menuLabel,
            View.OnClickListener home) {
        // These fields must be set before header() runs, because it reads activity and palette.
        this.activity = activity;
        this.appearance = appearance;
        this.palette = palette;
        root = column();
        root.setBackgroundColor(appearance.background);

        LinearLayout header = header(menuLabel, home);
        root.addView(header);

        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        // Height 0 with weight 1 gives the scroll all height left between header and footer, which
        // keeps the footer pinned to the bottom.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        body = column();
        body.setPadding(dp(16), dp(16), dp(16), dp(24));
        // On screens wider than 640dp the body is capped at 608dp and centered, e.g. an 800dp-wide
        // window leaves 96dp on each side; otherwise -1 makes it match the parent.
        boolean wide = activity.getResources().getConfiguration().screenWidthDp > 640;
        scroll.addView(body, new FrameLayout.LayoutParams(wide ? dp(608) : -1, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        footer = column();
        footer.setPadding(dp(12), 0, dp(12), dp(8));
        footer.setBackgroundColor(appearance.surface);
        root.addView(footer);

        root.setOnApplyWindowInsetsListener((view, insets) -> {
            root.setPadding(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            header.setPadding(dp(12), insets.getSystemWindowInsetTop() + dp(4), dp(12), dp(4));
            return insets;
        });

        activity.getWindow().setStatusBarColor(palette.header);
        activity.getWindow().setNavigationBarColor(appearance.background);
        // On a light appearance this asks for dark status bar icons; 0 clears every visibility
        // flag.
        activity.getWindow().getDecorView().setSystemUiVisibility(appearance.dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Does nothing unless header() loaded an animated drawable; a null or static brandMark fails
     * the instanceof test.
     */
    void animateBrand(boolean enabled) {
        if (Build.VERSION.SDK_INT >= 28 && brandMark instanceof android.graphics.drawable.AnimatedImageDrawable) {
            android.graphics.drawable.AnimatedImageDrawable artwork = (android.graphics.drawable.AnimatedImageDrawable) brandMark;
            if (enabled) artwork.start(); else artwork.stop();
        }
    }

    /**
     * Set once by header(): the launcher icon, or the decoded animation when that succeeds.
     */
    private Drawable brandMark;

    private LinearLayout header(String menuLabel, View.OnClickListener home) {
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12), dp(4), dp(12), dp(4));
        bar.setBackgroundColor(palette.header);
        bar.setMinimumHeight(dp(56));

        LinearLayout brand = new LinearLayout(activity);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(brand, new LinearLayout.LayoutParams(0, -2, 1));

        ImageView logo = new ImageView(activity);
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        brandMark = activity.getDrawable(R.mipmap.ic_launcher);
        // The animated artwork is tried only on API 28+ with system animators enabled; an
        // IOException while decoding leaves the launcher icon in place.
        if (Build.VERSION.SDK_INT >= 28 && android.animation.ValueAnimator.areAnimatorsEnabled()) {
            try {
                android.graphics.ImageDecoder.Source source = android.graphics.ImageDecoder.createSource(
                        activity.getResources(), R.drawable.oracle_color_flow);
                Drawable animated = android.graphics.ImageDecoder.decodeDrawable(source,
                        (decoder, info, image) -> decoder.setTargetSize(dp(50), dp(31)));
                brandMark = animated;
                // Infinite repeat only configures looping; playback begins when animateBrand(true)
                // calls start().
                if (animated instanceof android.graphics.drawable.AnimatedImageDrawable) {
                    ((android.graphics.drawable.AnimatedImageDrawable) animated).setRepeatCount(
                            android.graphics.drawable.AnimatedImageDrawable.REPEAT_INFINITE);
                }
            } catch (java.io.IOException ignored) { }
        }
        // The filter belongs to the ImageView, so it applies to whichever drawable is set on the
        // next line.
        if (palette == Appearance.Palette.BLACK) neutralizeBlueLogo(logo);
        logo.setImageDrawable(brandMark);
        brand.addView(logo, new LinearLayout.LayoutParams(dp(46), dp(38)));

        TextView title = text("SELVELIO ORACLE", 16);
        title.setTypeface(activity.getResources().getFont(R.font.marcellus));
        title.setTextColor(Color.WHITE);
        title.setLetterSpacing(0.06f);
        title.setPadding(dp(6), 0, dp(6), 0);
        brand.addView(title, new LinearLayout.LayoutParams(0, -2, 1));

        // NAVIGATION gives the menu the header fill with a white border and white text.
        Button menu = newButton(menuLabel, Action.NAVIGATION);
        menu.setOnClickListener(home);
        bar.addView(menu, new LinearLayout.LayoutParams(-2, -2));
        return bar;
    }

    /**
     * On API 33+ a runtime shader recolors only bluish pixels: its weight is 16 times blue minus
     * red over alpha, clamped to 0..1, so an opaque pixel with blue 0.1 above red gets 1.6,
     * clamped to fully charcoal, while pixels with red at or above blue stay unchanged. max(c.a,
     * 0.001) avoids dividing by zero on transparent pixels, and charcoal is scaled by alpha to
     * match premultiplied colors.
     */
    private void neutralizeBlueLogo(ImageView logo) {
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                android.graphics.RuntimeShader shader = new android.graphics.RuntimeShader(
                        "uniform shader artwork;" +
                        "half4 main(float2 p) {" +
                        "  half4 c = artwork.eval(p);" +
                        "  half blue = clamp(16 * (c.b - c.r) / max(c.a, 0.001), 0, 1);" +
                        "  half3 charcoal = half3(0.090196, 0.098039, 0.109804);" +
                        "  return half4(mix(c.rgb, charcoal * c.a, blue), c.a);" +
                        "}");
                logo.setRenderEffect(android.graphics.RenderEffect.createRuntimeShaderEffect(shader, "artwork"));
                // Returning skips the grayscale fallback, so the two effects are never stacked.
                return;
            } catch (IllegalArgumentException ignored) { }
        }
        // Below API 33, or when the shader is rejected, the whole logo is desaturated rather than
        // only its blue parts.
        ColorMatrix gray = new ColorMatrix();
        gray.setSaturation(0f);
        logo.setColorFilter(new ColorMatrixColorFilter(gray));
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Creates an outlined card 12dp below the previous sibling and returns it so the caller can
     * fill it.
     */
    LinearLayout panel(LinearLayout parent) {
        LinearLayout panel = column();
        panel.setBackground(shape(appearance.surface, appearance.outline, 1));
        panel.setPadding(dp(14), dp(10), dp(14), dp(14));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(12);
        parent.addView(panel, params);
        return panel;
    }

    /**
     * Unlike heading and detail, text does not attach the view; the int size is taken in sp.
     */
    TextView text(String value, int sp) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(appearance.text);
        view.setPadding(0, dp(4), 0, dp(4));
        return view;
    }

    TextView heading(LinearLayout parent, String value, int sp) {
        TextView view = text(value, sp);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true);
        parent.addView(view);
        return view;
    }

    TextView detail(LinearLayout parent, String value) {
        TextView view = text(value, 14);
        view.setTextColor(appearance.muted);
        parent.addView(view);
        return view;
    }

    Button button(LinearLayout parent, String label, Action action, View.OnClickListener listener) {
        Button button = newButton(label, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(8);
        parent.addView(button, params);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Dropping the state list animator removes the theme's press elevation animation, leaving the
     * ripple as the only press feedback.
     */
    private Button newButton(String label, Action action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setMinHeight(dp(48));
        button.setMinWidth(dp(48));
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        button.setStateListAnimator(null);
        int fill = appearance.surface;
        int stroke = appearance.outline;
        int color = appearance.text;
        // PRIMARY fills and borders with palette.action and uses white text; STOP uses danger for
        // both border and text.
        if (action == Action.PRIMARY) { fill = palette.action; stroke = fill; color = Color.WHITE; }
        else if (action == Action.STOP) { fill = appearance.dangerFill; stroke = appearance.danger; color = stroke; }
        else if (action == Action.NAVIGATION) { fill = palette.header; stroke = Color.WHITE; color = stroke; }
        button.setTextColor(color);
        // The text color doubles as the ripple's accent, so the focus border matches the label.
        button.setBackground(ripple(fill, stroke, 1, color));
        return button;
    }

    /**
     * The selection mark is removed, so the checked state shows only through bold text, the
     * selected fill and a 2dp accent border. The parent is a plain LinearLayout, so checking one
     * choice never unchecks another; the state comes only from selected.
     */
    void choice(LinearLayout parent, int id, String title, boolean selected, int startColor, int endColor, View.OnClickListener listener) {
        RadioButton button = new RadioButton(activity);
        button.setId(id);
        button.setButtonDrawable(null);
        button.setChecked(selected);
        button.setText(title);
        button.setTextColor(appearance.text);
        button.setTextSize(14);
        if (selected) button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setMinHeight(dp(70));
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(2), dp(8), dp(2), dp(8));
        GradientDrawable swatch = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { startColor, endColor });
        // setCompoundDrawables draws with the drawable's own bounds, so the 32x9dp swatch needs
        // explicit bounds to appear above the text.
        swatch.setBounds(0, 0, dp(32), dp(9));
        swatch.setCornerRadius(dp(4));
        swatch.setStroke(dp(1), appearance.outline);
        button.setCompoundDrawables(null, swatch, null, null);
        button.setCompoundDrawablePadding(dp(5));
        button.setBackground(ripple(selected ? appearance.selected : appearance.surface, selected ? appearance.accent : appearance.outline, selected ? 2 : 1, appearance.accent));
        // Width 0 with weight 1 splits a horizontal parent evenly among the choices.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
        params.setMargins(dp(3), dp(7), dp(3), 0);
        parent.addView(button, params);
        button.setOnClickListener(listener);
    }

    /**
     * The alert theme follows appearance.dark so dialogs match the screen's light or dark colors.
     */
    AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(activity, appearance.dark
                ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    void show(AlertDialog.Builder builder) {
        // getButton returns buttons only after the dialog is shown, which is why the recoloring
        // follows show(); a button the builder never defined comes back null and is skipped.
        AlertDialog dialog = builder.show();
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (positive != null) positive.setTextColor(appearance.accent);
        if (negative != null) negative.setTextColor(appearance.accent);
    }

    /**
     * Scales by density and rounds, e.g. density 2.625 turns dp(16) into 42 pixels.
     */
    int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    GradientDrawable shape(int fill, int stroke, int width) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(6));
        // A width of 0 or less leaves the shape without a border; a positive width is converted
        // from dp.
        if (width > 0) drawable.setStroke(dp(width), stroke);
        return drawable;
    }

    private Drawable ripple(int fill, int stroke, int width, int accent) {
        android.graphics.drawable.StateListDrawable states = new android.graphics.drawable.StateListDrawable();
        // StateListDrawable uses the first state that matches, so the focused entry must come
        // before the empty catch-all. Its fixed 2dp accent border marks keyboard focus.
        states.addState(new int[] { android.R.attr.state_focused }, shape(fill, accent, 2));
        states.addState(new int[] { }, shape(fill, stroke, width));
        // The ripple keeps the accent's RGB with alpha 0x33, e.g. 0xFF2196F3 becomes 0x332196F3.
        // The white rounded mask clips the ripple to the 6dp corners.
        return new android.graphics.drawable.RippleDrawable(ColorStateList.valueOf((accent & 0x00ffffff) | 0x33000000), states, shape(Color.WHITE, Color.TRANSPARENT, 0));
    }
}
