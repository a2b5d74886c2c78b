/*
 * Dark overlay that shows an offline or connecting message and removes itself from layout when the
 * connection is online. setStatus switches which child message is visible, and the status survives
 * recreation through a saved-state parcel.
 */
package com.norlavia.android.comments.chat.ui;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.norlavia.android.comments.chat.R;

public class ConnectionStatusView extends FrameLayout {

	public final static int STATUS_OFFLINE = 0;
	public final static int STATUS_CONNECTING = 1;
	public final static int STATUS_ONLINE = 2;

	private View offline;
	private View connecting;
	/**
	 * Starts at -1, which matches no status, so the constructor's setStatus(STATUS_ONLINE) always
	 * applies and the view starts out gone.
	 */
	private int status = -1;

	public ConnectionStatusView(Context context) {
		this(context, null);
	}

	public ConnectionStatusView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ConnectionStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		inflate(context, R.layout.cmt_view_connection_status, this);
		setBackgroundColor(0xC0000000);
		offline = findViewById(R.id.offline);
		connecting = findViewById(R.id.connecting);
		setStatus(STATUS_ONLINE);
	}

	/**
	 * Does nothing when the status is unchanged; any value other than the three constants throws
	 * IllegalArgumentException.
	 */
	public void setStatus(int status) {
		if (this.status != status) {
			this.status = status;
			switch (status) {
				case STATUS_OFFLINE:
					setVisibility(View.VISIBLE);
					offline.setVisibility(View.VISIBLE);
					connecting.setVisibility(View.GONE);
					break;
				case STATUS_CONNECTING:
					setVisibility(View.VISIBLE);
					offline.setVisibility(View.GONE);
					connecting.setVisibility(View.VISIBLE);
					break;
				case STATUS_ONLINE:
					// The children keep their visibility, since the whole view is gone.
					setVisibility(View.GONE);
					break;
				default:
					throw new IllegalArgumentException("unknown status: " + status);
			}
		}
	}

	public int getStatus() {
		return status;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		return new State(super.onSaveInstanceState(), status);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Expects the State built by onSaveInstanceState, and re-applies the status through
		// setStatus so the children update.
		State wrapper = (State) state;
		super.onRestoreInstanceState(wrapper.getSuperState());
		setStatus(wrapper.status);
	}

	private static class State extends BaseSavedState {

		private int status;

		public State(Parcelable superState, int status) {
			super(superState);
			this.status = status;
		}

		/**
		 * Reads in the order writeToParcel writes: the parent state first, then the status.
		 */
		private State(Parcel in) {
			super(in);
			status = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(status);
		}

		public static final Creator<State> CREATOR = new Creator<State>() {
			@Override
			public State createFromParcel(Parcel in) {
				return new State(in);
			}

			@Override
			public State[] newArray(int size) {
				return new State[size];
			}
		};
	}
}
