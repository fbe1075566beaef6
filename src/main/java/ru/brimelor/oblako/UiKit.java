package ru.brimelor.oblako;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.ImageButton;

import java.util.List;
import java.util.function.Consumer;

/** Общие фоны, значки, кнопки-значки и меню-списки экранов. */
final class UiKit {
    static RippleDrawable ripple(Context context, int colour, int radiusDp) {
        int radius = Math.round(radiusDp * context.getResources().getDisplayMetrics().density);
        return new RippleDrawable(ColorStateList.valueOf(0x33192b46), shape(colour, radius), null);
    }

    static GradientDrawable shape(int colour, int radiusPx) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(colour);
        value.setCornerRadius(radiusPx);
        return value;
    }

    static ImageButton iconButton(Activity activity, String icon, String description, Runnable action) {
        ImageButton button = new ImageButton(activity);
        button.setImageDrawable(new Icon(icon, 0xff2166d1));
        button.setBackground(ripple(activity, 0x00ffffff, 24));
        button.setContentDescription(description);
        button.setOnClickListener(clicked -> action.run());
        return button;
    }

    /** Список-диалог; onSelected получает подпись выбранного пункта. */
    static void menu(Activity activity, String title, List<String> labels, Consumer<String> onSelected) {
        new AlertDialog.Builder(activity).setTitle(title)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> onSelected.accept(labels.get(which))).show();
    }

    /**
     * Placeholder art: one solid shape per icon name in the given colour. Button icons also carry
     * a word, drawn in a colour that stays readable on the shape.
     */
    static final class Icon extends Drawable {
        private final String name;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Icon(String name, int colour) { this.name = name; paint.setColor(colour); }

        @Override
        public void draw(Canvas canvas) {
            Rect box = getBounds();
            float side = Math.min(box.width(), box.height()), left = box.exactCenterX() - side / 2, top = box.exactCenterY() - side / 2;
            RectF area = new RectF(left, top, left + side, top + side);
            String word = null;
            switch (name) {
                case "folder": area.top += side / 5; canvas.drawRoundRect(area, side / 8, side / 8, paint); break;
                case "file": area.inset(side / 6, 0); canvas.drawRect(area, paint); break;
                case "cloud": area.inset(0, side / 5); canvas.drawOval(area, paint); break;
                case "plus": word = "+"; canvas.drawOval(area, paint); break;
                case "more": word = "Ещё"; canvas.drawOval(area, paint); break;
                case "sort": word = "Сорт"; canvas.drawRoundRect(area, side / 4, side / 4, paint); break;
                case "back": word = "Назад"; area.inset(-side / 3, side / 8); canvas.drawRoundRect(area, side / 4, side / 4, paint); break;
                default: canvas.drawOval(area, paint);
            }
            if (word == null) return;
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            int colour = paint.getColor();
            boolean light = ((colour >> 16 & 255) * 299 + (colour >> 8 & 255) * 587 + (colour & 255) * 114) / 1000 > 160;
            text.setColor(light ? 0xff192b46 : 0xffffffff);
            text.setTextAlign(Paint.Align.CENTER);
            text.setTextSize(word.length() == 1 ? side * 0.8f : area.width() / (word.length() * 0.62f));
            canvas.drawText(word, area.centerX(), area.centerY() - (text.descent() + text.ascent()) / 2, text);
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
