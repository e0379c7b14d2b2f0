/*
 * Stand-in for the support library's AlertDialog: the served appcompat has no Builder methods
 * a(), a(OnClickListener) and b(OnClickListener) that the screens call. The real work is handed on
 * to android.app.AlertDialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog
{
	/**
	 * This builder extends the platform builder, so create() returns an android.app.AlertDialog,
	 * unlike the support library's builder, which returns its own AlertDialog.
	 */
	public static class Builder extends android.app.AlertDialog.Builder
	{
		public Builder(Context context)
		{
			super(context);
		}

		/** Lets the dialog be cancelled with the back key. */
		public Builder a()
		{
			setCancelable(true);
			return this;
		}

		/** Positive button with the platform's OK text. */
		public Builder a(DialogInterface.OnClickListener listener)
		{
			setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		/** Negative button with the platform's Cancel text. */
		public Builder b(DialogInterface.OnClickListener listener)
		{
			setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		@Override
		public Builder setMessage(CharSequence message)
		{
			super.setMessage(message);
			return this;
		}

		@Override
		public Builder setView(View view)
		{
			super.setView(view);
			return this;
		}
	}
}
