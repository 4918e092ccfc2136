/*
 * Builds a horizontal LinearLayout that acts as a menu separator, sized and painted from styled
 * attributes. The shorter constructors chain to the three-argument one, with the default style
 * taken from the CustomMenuSeparatorStyle theme attribute. Size and background each fall back to
 * resource values when the attribute is absent.
 */
package com.elsavo.menu.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elsavo.photosync.R;

public class CustomMenuSeparatorView extends LinearLayout
{
	public CustomMenuSeparatorView(Context context)
	{
		this(context, null);
	}

	public CustomMenuSeparatorView(Context context, AttributeSet attrs)
	{
		this(context, attrs, R.attr.CustomMenuSeparatorStyle);
	}

	public CustomMenuSeparatorView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		final TypedArray typedArraySeparatorItem = context.obtainStyledAttributes(attrs, R.styleable.CustomMenuSeparatorView, defStyle, 0);

		Drawable backgroundDrawable = this.getResources().getDrawable(R.drawable.custom_menu_separator_background_dark);

		int defHeight = this.getResources().getDimensionPixelSize(R.dimen.default_menu_separator_height);

		ViewGroup.LayoutParams layoutParameters = this.getLayoutParams();
		// Index 2 of the styleable array gives the width and index 3 gives the height. When
		// absent, they fall back to MATCH_PARENT and the default separator dimension.
		int width = typedArraySeparatorItem.getLayoutDimension(2, LayoutParams.MATCH_PARENT);
		int height = typedArraySeparatorItem.getLayoutDimension(3, defHeight);

		if (layoutParameters == null)
		{
			layoutParameters = new ViewGroup.LayoutParams(width, height);
		}
		else
		{
			layoutParameters.width = width;
			layoutParameters.height = height;
		}

		this.setOrientation(LinearLayout.HORIZONTAL);

		// The drawable is read before recycle because the TypedArray may not be used afterwards.
		Drawable backgroundRes = typedArraySeparatorItem.getDrawable(1);
		typedArraySeparatorItem.recycle();

		if (backgroundRes != null)
		{
			this.setBackgroundDrawable(backgroundRes);
		}
		else
		{
			this.setBackgroundDrawable(backgroundDrawable);
		}

		this.setLayoutParams(layoutParameters);
	}
}
