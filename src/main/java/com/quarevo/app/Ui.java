package com.quarevo.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shared UI primitives: controls and containers.
 *
 * Screens name a role from {@link Theme} (ink, sub, line...) rather than a
 * colour, so every screen is built from the same vocabulary.
 */
public class Ui
{
	public final Context c;
	public final Theme th;
	private final float density;

	/**
	 * The theme reference and the screen density are captured once here and kept for the life of
	 * this Ui.
	 */
	public Ui(Context ctx)
	{
		c = ctx;
		th = Theme.get(c);
		density = c.getResources().getDisplayMetrics().density;
	}

	public int dp(float v)
	{
		// Rounds to the nearest pixel for positive values. At density 1.5, dp(3) is 4.5 + 0.5 = 5
		// px.
		return (int) (v * density + 0.5f);
	}

	// ---- roles, for screens that need to colour a bespoke view by hand ----

	public int primary()
	{
		return th.primary;
	}

	/** High-contrast primary: for emphasis on the bg and for the ghost button. */
	public int primaryText()
	{
		return th.primaryText();
	}

	public int ink()
	{
		return th.ink();
	}

	public int sub()
	{
		return th.sub();
	}

	public int line()
	{
		return th.line();
	}

	public int field()
	{
		return th.field();
	}

	public int bg()
	{
		return th.bg();
	}

	public int cardColor()
	{
		return th.card();
	}

	public int ok()
	{
		return th.ok();
	}

	public int warn()
	{
		return th.warn();
	}

	// ---- surfaces ----

	public static GradientDrawable round(int color, float radiusPx)
	{
		GradientDrawable g = new GradientDrawable();
		g.setColor(color);
		g.setCornerRadius(radiusPx);
		return g;
	}

	public static GradientDrawable roundStroke(int color, float radiusPx, int strokePx, int strokeColor)
	{
		GradientDrawable g = new GradientDrawable();
		g.setColor(color);
		g.setCornerRadius(radiusPx);
		// A stroke width of 0 or less draws no stroke at all, leaving only the rounded fill.
		if (strokePx > 0)
			g.setStroke(strokePx, strokeColor);
		return g;
	}

	/** Card surface: card fill + rounded + hairline stroke. Vertical by default. */
	public LinearLayout card()
	{
		LinearLayout box = new LinearLayout(c);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setBackground(roundStroke(th.card(), dp(th.radius), dp(1), th.line()));
		int p = dp(16);
		box.setPadding(p, p, p, p);
		return box;
	}

	/** Container inset for a uniform gap between stacked cards. */
	public static final int CARD_GAP_DP = 12;

	/**
	 * Sizes are raw LayoutParams values: -1 is MATCH_PARENT, -2 is WRAP_CONTENT, anything else is
	 * pixels.
	 */
	public LinearLayout.LayoutParams lp(int w, int h)
	{
		return new LinearLayout.LayoutParams(w, h);
	}

	public LinearLayout.LayoutParams lpTop(int w, int h, int topDp)
	{
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
		p.topMargin = dp(topDp);
		return p;
	}

	/** Layout for a full-width card stacked in a vertical list. */
	public LinearLayout.LayoutParams lpCard()
	{
		// Full width, wrapping height, with a 12 dp top margin as the gap to the card above.
		return lpTop(-1, -2, CARD_GAP_DP);
	}

	public LinearLayout row()
	{
		LinearLayout r = new LinearLayout(c);
		r.setOrientation(LinearLayout.HORIZONTAL);
		r.setGravity(Gravity.CENTER_VERTICAL);
		return r;
	}

	public View divider()
	{
		View v = new View(c);
		v.setBackgroundColor(th.line());
		return v;
	}

	// ---- text ----

	public static final int T12 = 12, T13 = 13, T15 = 15, T17 = 17, T24 = 24;

	public TextView tv(String s, float sp, int color)
	{
		TextView t = new TextView(c);
		t.setText(s);
		t.setTextSize(sp);
		t.setTextColor(color);
		return t;
	}

	/** Photo-safe text: a soft halo so it reads over a picture. Free when flat. */
	private TextView withShadow(TextView t)
	{
		// The halo contrasts with the theme: near-opaque black (alpha 0xF0) on dark, near-opaque
		// white on light.
		if (th.hasImage())
			t.setShadowLayer(dp(3), 0, 0, th.dark ? 0xF0000000 : 0xF0FFFFFF);
		return t;
	}

	public TextView pageTitle(String s)
	{
		TextView t = tv(s, T24, ink());
		t.setTypeface(Typeface.DEFAULT_BOLD);
		return t;
	}

	/** Small section label, tracked out. */
	public TextView sectionTitle(String s)
	{
		TextView t = tv(s, T13, sub());
		t.setTypeface(Typeface.DEFAULT_BOLD);
		t.setLetterSpacing(0.06f);
		return t;
	}

	public TextView itemTitle(String s)
	{
		return tv(s, T17, ink());
	}

	/** Muted, generous-line-height hint text. */
	public TextView hint(String s)
	{
		TextView t = tv(s, T12, sub());
		// The extra spacing is in pixels, added on top of the normal line height.
		t.setLineSpacing(dp(3), 1f);
		return t;
	}

	/** Bold label in the text colour that reads on the given background colour. */
	public TextView badge(String s, int bgColor)
	{
		TextView t = tv(s, T12, th.textOn(bgColor));
		t.setTypeface(Typeface.DEFAULT_BOLD);
		return t;
	}

	// ---- fields ----

	public EditText field(String value, int inputType)
	{
		EditText e = new EditText(c);
		e.setText(value);
		e.setTextSize(T15);
		e.setTextColor(ink());
		// Passing 0 keeps the EditText's default input type.
		if (inputType != 0)
			e.setInputType(inputType);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(th.field());
		bg.setCornerRadius(dp(12));
		// On dark themes a faint white edge (alpha 0x1A, about 10%) outlines the field.
		if (th.dark)
			bg.setStroke(dp(1), 0x1AFFFFFF);
		e.setBackground(bg);
		int pad = dp(12);
		e.setPadding(pad, pad, pad, pad);
		e.setMinHeight(dp(48));
		return e;
	}

	public CheckBox check(String label, boolean checked)
	{
		CheckBox cb = new CheckBox(c);
		cb.setText(label);
		cb.setTextSize(T15);
		cb.setTextColor(ink());
		cb.setChecked(checked);
		cb.setMinHeight(dp(44));
		return cb;
	}

	// ---- buttons ----

	/** Filled primary — the one obvious action on a screen. */
	public Button primary(String text, View.OnClickListener ok)
	{
		Button b = new Button(c);
		b.setText(text);
		b.setAllCaps(false);
		b.setTextSize(T17);
		b.setTextColor(th.onPrimary());
		b.setTypeface(Typeface.DEFAULT_BOLD);
		b.setBackground(round(th.primary, dp(14)));
		b.setOnClickListener(ok);
		// TextView and View each keep their own minimum height and both are honoured when
		// measuring, so both are set to hold the 44 dp floor.
		b.setMinHeight(dp(44));
		b.setMinimumHeight(dp(44));
		Motion.press(b);
		return b;
	}

	/** Outlined button: a card fill + coloured stroke. */
	public Button ghost(String text, View.OnClickListener ok)
	{
		Button b = new Button(c);
		b.setText(text);
		b.setAllCaps(false);
		b.setTextSize(T15);
		b.setTextColor(th.primaryText());
		// Card fill; label and stroke use the high-contrast primary.
		b.setBackground(roundStroke(th.card(), dp(14), dp(2), th.primaryText()));
		b.setOnClickListener(ok);
		b.setMinHeight(dp(44));
		b.setMinimumHeight(dp(44));
		Motion.press(b);
		return b;
	}

	/** Neutral button on the field colour. */
	public Button plain(String text, View.OnClickListener ok)
	{
		Button b = new Button(c);
		b.setText(text);
		b.setAllCaps(false);
		b.setTextSize(T15);
		b.setTextColor(ink());
		b.setBackground(round(th.field(), dp(14)));
		b.setOnClickListener(ok);
		b.setMinHeight(dp(44));
		b.setMinimumHeight(dp(44));
		Motion.press(b);
		return b;
	}

	/** Small companion button for fitting actions beside a primary action. */
	public Button tiny(String text, View.OnClickListener ok)
	{
		Button b = new Button(c);
		b.setText(text);
		b.setAllCaps(false);
		b.setTextSize(T13);
		b.setTextColor(th.primaryText());
		b.setBackground(round(th.field(), dp(10)));
		b.setPadding(dp(14), 0, dp(14), 0);
		// Clearing both minimum widths lets a short label shrink the button to its text plus the
		// 14 dp side padding.
		b.setMinWidth(0);
		b.setMinimumWidth(0);
		b.setMinHeight(dp(44));
		b.setMinimumHeight(dp(44));
		b.setOnClickListener(ok);
		Motion.press(b);
		return b;
	}

	/** Sets a compact height through layout params; use setMinHeight for floors. */
	public Button sized(Button b, int heightDp)
	{
		// Replaces any existing layout params with wrap-width LinearLayout params. The 44 dp
		// floors still apply, so heights under 44 dp need compact().
		b.setLayoutParams(lp(-2, dp(heightDp)));
		return b;
	}

	/** Colour swatch for pickers; a thicker ink stroke marks the selected one. */
	public View swatch(int color, boolean selected, View.OnClickListener pick)
	{
		View s = new View(c);
		s.setBackground(roundStroke(color, dp(12), dp(selected ? 3 : 1), selected ? ink() : th.line()));
		s.setOnClickListener(pick);
		return s;
	}

	/** Drops the height floors and sets a compact height on existing layout params. */
	public void compact(Button b, int heightDp)
	{
		ViewGroup.LayoutParams lp = b.getLayoutParams();
		// The floors go first: while they are set, a height under 44 dp would be measured back up
		// to 44. With no layout params yet, only the floors change.
		b.setMinHeight(0);
		b.setMinimumHeight(0);
		if (lp != null)
			lp.height = dp(heightDp);
	}

	// ---- page backdrop (image-aware) ----

	/**
	 * Wrap a screen's content in the backdrop it should sit on: the flat
	 * background, or a photo (+ optional veil) when the theme has an image.
	 * Screens return what this gives back instead of calling setBackground.
	 */
	public View wrapBackground(View content)
	{
		if (!th.hasImage())
		{
			content.setBackground(th.flatBackground());
			return content;
		}
		// Children stack in the order they are added: photo at the bottom, then the optional veil,
		// then the content on top.
		FrameLayout f = new FrameLayout(c);
		ImageView photo = new ImageView(c);
		photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
		Bitmap bm = th.imageBitmap(c);
		// With no bitmap the photo stays empty, so nothing is drawn behind the content.
		if (bm != null)
			photo.setImageBitmap(bm);
		f.addView(photo, new FrameLayout.LayoutParams(-1, -1));
		if (th.dimImage)
		{
			View veil = new View(c);
			veil.setBackgroundColor(th.imageVeil());
			f.addView(veil, new FrameLayout.LayoutParams(-1, -1));
		}
		// The content becomes a child of the frame here, so it must not already have a parent.
		f.addView(content, new FrameLayout.LayoutParams(-1, -1));
		return f;
	}

	// ---- status + drill-down rows ----

	public static int withAlpha(int opaqueColor, int alpha0to255)
	{
		// The old alpha is masked off first. Alpha is expected in 0..255, and higher bits shift
		// out of the int. For example, 0x26 is 38/255, about 15%.
		return (opaqueColor & 0x00FFFFFF) | (alpha0to255 << 24);
	}

	/** Status pill: the semantic colour drawn as a soft ~15% wash, not a badge. */
	public TextView chip(String s, int color)
	{
		TextView t = tv(s, T12, th.textOn(color));
		t.setTypeface(Typeface.DEFAULT_BOLD);
		t.setBackground(round(withAlpha(color, 0x26), dp(7)));
		int px = dp(9), py = dp(3);
		t.setPadding(px, py, px, py);
		return t;
	}

	/** Small section label with a leading icon (图标 + 标题). */
	public LinearLayout sectionRow(int iconId, String title)
	{
		LinearLayout r = row();
		ImageView ic = new ImageView(c);
		ic.setImageResource(iconId);
		ic.setScaleType(ImageView.ScaleType.FIT_CENTER);
		LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(dp(15), dp(15));
		ilp.rightMargin = dp(6);
		r.addView(ic, ilp);
		r.addView(sectionTitle(title));
		return r;
	}

	/**
	 * Identity banner: an icon, a name and an optional tagline, in a tinted
	 * rounded panel.
	 */
	public View banner(int iconId, String name, String tagline)
	{
		LinearLayout r = new LinearLayout(c);
		r.setOrientation(LinearLayout.HORIZONTAL);
		r.setGravity(Gravity.CENTER_VERTICAL);
		// 0x14 is 20/255, about 8% of the primary.
		r.setBackground(round(withAlpha(th.primary, 0x14), dp(th.radius)));
		int pad = dp(14);
		r.setPadding(pad, dp(12), pad, dp(12));

		ImageView ic = new ImageView(c);
		ic.setImageResource(iconId);
		ic.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ic.setAdjustViewBounds(true);
		LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(dp(64), dp(64));
		ilp.rightMargin = dp(12);
		r.addView(ic, ilp);

		// Zero width with weight 1 gives the text column all the space left after the icon.
		LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1);
		LinearLayout col = new LinearLayout(c);
		col.setOrientation(LinearLayout.VERTICAL);
		TextView t = tv(name, T17, ink());
		t.setTypeface(Typeface.DEFAULT_BOLD);
		col.addView(t);
		if (tagline != null && tagline.length() > 0)
			col.addView(hint(tagline), lpTop(-1, -2, 3));
		r.addView(col, tlp);
		return r;
	}

	/**
	 * A list card: background + rounded corners, no padding. Rows are packed
	 * against its hairline stroke so that hairline reads as the card's border,
	 * not as a rule floating inside the content.
	 */
	public LinearLayout listCard()
	{
		LinearLayout box = new LinearLayout(c);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setBackground(roundStroke(th.card(), dp(th.radius), dp(1), th.line()));
		return box;
	}

	/**
	 * Navigation row — the settings list. Icon, title, one muted line, chevron.
	 * A press-ripple sweeps across it.
	 */
	public View tileRow(int icon, int hue, String title, String sub, View.OnClickListener onTap)
	{
		return tileRow(icon, hue, title, sub, true, onTap);
	}

	/** Read-only row: identical, minus the chevron that would promise a tap. */
	public View infoRow(int icon, int hue, String title, String sub)
	{
		return tileRow(icon, hue, title, sub, false, null);
	}

	private View tileRow(int icon, int hue, String title, String sub, boolean chevron,
			View.OnClickListener onTap)
	{
		LinearLayout r = row();
		r.setPadding(dp(16), dp(12), dp(16), dp(12));
		// With no content and no mask the ripple is unbounded and draws on the nearest parent
		// background. Alpha 0x1F is about 12%.
		r.setBackground(new RippleDrawable(ColorStateList.valueOf(withAlpha(th.primary, 0x1F)), null, null));
		// Without a listener the row is not clickable, so an info row never enters the pressed
		// state and shows no ripple.
		if (onTap != null)
			r.setOnClickListener(onTap);

		r.addView(Glyph.tile(c, icon, hue), lp(dp(38), dp(38)));

		LinearLayout col = new LinearLayout(c);
		col.setOrientation(LinearLayout.VERTICAL);
		col.addView(itemTitle(title));
		if (sub != null && sub.length() > 0)
		{
			TextView s = hint(sub);
			s.setPadding(0, dp(3), 0, 0);
			col.addView(s);
		}
		LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, -2, 1);
		clp.leftMargin = dp(13);
		r.addView(col, clp);

		if (chevron)
			r.addView(Glyph.icon(c, Glyph.CHEVRON, th.sub()), lp(dp(15), dp(15)));
		return r;
	}

	/** The hairline between rows, inset past the row's icon. */
	public View rowDivider()
	{
		View v = new View(c);
		v.setBackgroundColor(th.line());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(1));
		// The 16 dp padding plus the 38 dp tile ends at 54 dp, so a 65 dp inset starts the line
		// past the icon.
		lp.leftMargin = dp(65);
		lp.rightMargin = 0;
		v.setLayoutParams(lp);
		return v;
	}

	/**
	 * 单行列表行：左侧图标 + 标题 + 副标题，右侧状态角标。
	 * 角标文字为空时不显示；只有可点击时才加 chevron。
	 */
	public View badgeRow(int icon, int hue, String title, String sub,
			String badgeText, int badgeColor, View.OnClickListener onTap)
	{
		LinearLayout r = row();
		r.setPadding(dp(16), dp(12), dp(16), dp(12));
		r.setBackground(new RippleDrawable(ColorStateList.valueOf(withAlpha(th.primary, 0x1F)), null, null));
		if (onTap != null)
			r.setOnClickListener(onTap);

		r.addView(Glyph.tile(c, icon, hue), lp(dp(38), dp(38)));

		LinearLayout col = new LinearLayout(c);
		col.setOrientation(LinearLayout.VERTICAL);
		col.addView(itemTitle(title));
		if (sub != null && sub.length() > 0)
		{
			TextView s = hint(sub);
			s.setPadding(0, dp(3), 0, 0);
			col.addView(s);
		}
		LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, -2, 1);
		clp.leftMargin = dp(13);
		r.addView(col, clp);

		if (badgeText != null && badgeText.length() > 0)
		{
			TextView badge = chip(badgeText, badgeColor);
			// Capped at 96 dp on one ellipsized line, so a long status cannot crowd the weighted
			// title column.
			badge.setMaxWidth(dp(96));
			badge.setSingleLine(true);
			badge.setEllipsize(TextUtils.TruncateAt.END);
			LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-2, -2);
			blp.rightMargin = dp(8);
			r.addView(badge, blp);
		}
		// Unlike tileRow, the chevron follows the listener: a row without onTap never gets one.
		if (onTap != null)
			r.addView(Glyph.icon(c, Glyph.CHEVRON, th.sub()), lp(dp(15), dp(15)));
		return r;
	}
}
