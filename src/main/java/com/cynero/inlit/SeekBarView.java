package com.cynero.inlit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Horizontal bar holding one thumb view on a track between the left and right paddings. The
 * cursor is a value kept within [min, max]; a drag reports its start, each change and its end.
 */
public class SeekBarView extends RelativeLayout
{
	public interface onSeekBarChangeListener
	{
		void onTrackingChanged(SeekBarView SBV);
		void onStartTrackingTouch(SeekBarView SBV);
		void onStopTrackingTouch(SeekBarView SBV);
	}

	private Context m_CContext				= null;
	private LayoutParams mLPParams			= null;
	private ImageView m_IVThumb				= null;
	private onSeekBarChangeListener m_Listener = null;

	private float m_fPaddingLeft			= 0;
	private float m_fPaddingRight			= 0;
	private int m_iMax						= 0;
	private int m_iMin						= 0;
	private float m_fCursor					= 0;
	private boolean m_bTracking				= false;

	public SeekBarView(Context context)
	{
		super(context);
		m_CContext = context;
	}

	public SeekBarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		m_CContext = context;
	}

	/**
	 * The thumb is shown at its image size times fThumbScale; the track runs from fPaddingLeft to
	 * the width less fPaddingRight.
	 */
	public void init(int iThumbId, int iMax, int iMin, float fThumbScale, float fPaddingLeft, float fPaddingRight)
	{
		m_fPaddingLeft	= fPaddingLeft;
		m_fPaddingRight	= fPaddingRight;

		Drawable thumb = m_CContext.getResources().getDrawable(iThumbId);
		mLPParams = new LayoutParams((int) (thumb.getIntrinsicWidth() * fThumbScale),
				(int) (thumb.getIntrinsicHeight() * fThumbScale));
		mLPParams.addRule(CENTER_VERTICAL);
		m_IVThumb = new ImageView(m_CContext);
		m_IVThumb.setImageDrawable(thumb);
		m_IVThumb.setScaleType(ImageView.ScaleType.FIT_XY);
		m_IVThumb.setLayoutParams(mLPParams);
		addView(m_IVThumb);

		setRange(iMax, iMin);
	}

	public void setSeekBarChangeListener(onSeekBarChangeListener listener)
	{
		m_Listener = listener;
	}

	public void setRange(int iMax, int iMin)
	{
		m_iMax = iMax;
		m_iMin = iMin;
		setCursor((int) m_fCursor);
	}

	public void setCursor(int iCursor)
	{
		m_fCursor = Math.max(m_iMin, Math.min(m_iMax, iCursor));
		updateView();
	}

	public float getCursor()
	{
		return m_fCursor;
	}

	/**
	 * Moves the thumb's centre to the cursor's place on the track.
	 */
	public void updateView()
	{
		if (m_IVThumb == null)
			return;
		float fTrack = getWidth() - m_fPaddingLeft - m_fPaddingRight;
		float fRatio = (m_iMax > m_iMin) ? (m_fCursor - m_iMin) / (m_iMax - m_iMin) : 0;
		mLPParams.leftMargin = (int) (m_fPaddingLeft + fRatio * fTrack - mLPParams.width / 2);
		m_IVThumb.setLayoutParams(mLPParams);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// The thumb's place depends on the width, so it is placed again whenever that changes.
		post(new Runnable()
		{
			@Override
			public void run()
			{
				updateView();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				m_bTracking = true;
				if (m_Listener != null)
					m_Listener.onStartTrackingTouch(this);
				// The thumb jumps to the touch point.
			case MotionEvent.ACTION_MOVE:
				if (m_bTracking)
				{
					float fTrack = getWidth() - m_fPaddingLeft - m_fPaddingRight;
					float fRatio = fTrack > 0 ? (event.getX() - m_fPaddingLeft) / fTrack : 0;
					fRatio = Math.max(0, Math.min(1, fRatio));
					m_fCursor = m_iMin + fRatio * (m_iMax - m_iMin);
					updateView();
					if (m_Listener != null)
						m_Listener.onTrackingChanged(this);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (m_bTracking)
				{
					m_bTracking = false;
					if (m_Listener != null)
						m_Listener.onStopTrackingTouch(this);
				}
				break;
		}
		return true;
	}
}
