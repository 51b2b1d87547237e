package com.mivorio.dev663676.app797303;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// Glide decodes bitmaps in full ARGB_8888 colour.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
