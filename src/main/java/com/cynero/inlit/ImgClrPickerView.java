/*
 * Overlays draggable cursor markers on a RelativeLayout. init(int[]) adds one TextView per cursor
 * with the given resource as its background, parked at margins of -100 until a position is known.
 * setCursorPosition clamps a cursor's centre and stores it in the two float arrays. updateView
 * turns those centres into top-left margins and requests a redraw. The first onDraw records the
 * view size and lays the cursors out, and onTouchEvent picks a cursor on ACTION_DOWN, drags it on
 * ACTION_MOVE and lets go on any other action.
 */
package com.cynero.inlit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ImgClrPickerView extends RelativeLayout
{
	private static final String TAG = "ImgClrPickerView";

	private Context m_CContext			= null;
	private LayoutParams[] mLPParams 	= null;

	private TextView[] m_IVCursors		= null;
	/**
	 * Width and height come from getWidth() and getHeight(); -1 means onDraw has not run yet.
	 */
	private float mViewWidthDp			= -1.0f;
	private float mViewHeightDp			= -1.0f;

	private float[] m_fCursorsXDp		= null;
	private float[] m_fCursorsYDp		= null;
	/**
	 * Index of the cursor being dragged, or -1 when none is held.
	 */
	private int m_iActIndex				= -1;
	
	public ImgClrPickerView(Context context)
	{
		super(context);
		init(context);

	}
	public ImgClrPickerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		m_CContext		= context;
		mViewWidthDp	= -1.0f;
		mViewHeightDp	= -1.0f;
		
	}

	/**
	 * Must run before any positioning or touch handling. An id of -1 leaves that slot null, so
	 * indexes keep their places but that cursor is never shown or hit-tested.
	 */
	public void init(int[] iCursorIds)
	{
		m_fCursorsXDp	= new float[iCursorIds.length];
		m_fCursorsYDp	= new float[iCursorIds.length];

		m_IVCursors		= new TextView[iCursorIds.length];
		mLPParams		= new LayoutParams[iCursorIds.length];
		
		for(int iIter = 0; iIter < iCursorIds.length; ++iIter)
		{
			if(iCursorIds[iIter] != -1)
			{
				mLPParams[iIter] = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		        mLPParams[iIter].leftMargin = -100;
		        mLPParams[iIter].topMargin	= -100;

				m_IVCursors[iIter] = new TextView(m_CContext);
				m_IVCursors[iIter].setBackgroundResource(iCursorIds[iIter]);
				m_IVCursors[iIter].setGravity(Gravity.CENTER);
				m_IVCursors[iIter].setTextColor(Color.WHITE);
				m_IVCursors[iIter].setTypeface(Typeface.DEFAULT_BOLD);
		        m_IVCursors[iIter].setLayoutParams(mLPParams[iIter]);
		        addView(m_IVCursors[iIter]);
			}
		}
	}
	
	public void setCursorPosition(int iIndex, float fX, float fY)
	{
		Log.d(TAG, "setCursorPosition >>>>>>>>>>>>>>>>>>>>>>>>>>>");

		// Keeps the whole cursor inside the view: with a 40 px cursor and a 300 px view, fX 10
		// becomes 20 and fX 295 becomes 280. Half sizes use integer division, so a 41 px cursor
		// gives 20.
		if(fX < m_IVCursors[iIndex].getWidth() / 2)
		{
			fX = m_IVCursors[iIndex].getWidth() / 2;
		}
		if(fY < m_IVCursors[iIndex].getHeight() / 2)
		{
			fY = m_IVCursors[iIndex].getHeight() / 2;
		}

		if(fX > mViewWidthDp - m_IVCursors[iIndex].getWidth() / 2)
		{
			fX = mViewWidthDp - m_IVCursors[iIndex].getWidth() / 2;
		}
		if(fY > mViewHeightDp - m_IVCursors[iIndex].getHeight() / 2)
		{
			fY = mViewHeightDp - m_IVCursors[iIndex].getHeight() / 2;
		}

		if(m_fCursorsXDp != null)
		{
			m_fCursorsXDp[iIndex] = fX;
		}
		if(m_fCursorsYDp != null)
		{
			m_fCursorsYDp[iIndex] = fY;
		}
	}

	public float[] getCursorPosition(int iIndex)
	{
		return(new float[]{m_fCursorsXDp[iIndex], m_fCursorsYDp[iIndex]});
	}

	public void setCursorColor()
	{
		
	}
	
	public void updateView()
	{
		if(m_IVCursors != null)
		{
			for(int iIter = 0; iIter < m_IVCursors.length; ++iIter)
			{
				if(m_IVCursors[iIter] != null)
				{
					// Converts a centre to a top-left margin: a centre of 150 for a 40 px wide
					// cursor gives leftMargin 130.
					mLPParams[iIter].leftMargin = (int) (m_fCursorsXDp[iIter] - (m_IVCursors[iIter].getWidth() / 2));
					mLPParams[iIter].topMargin	= (int) (m_fCursorsYDp[iIter] - (m_IVCursors[iIter].getHeight() / 2));
					m_IVCursors[iIter].setLayoutParams(mLPParams[iIter]);
				}
			}
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
        // The size is read only on the first draw, when layout has given the view real dimensions;
        // later size changes are not picked up.
        if(mViewWidthDp == -1.0f && mViewHeightDp == -1.0f)
    	{
        	mViewWidthDp	= getWidth();
        	mViewHeightDp	= getHeight();
        	updateView();
    	}
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event)
    {
		// A new cursor is picked only while none is held. Once one is held, only ACTION_MOVE keeps
		// dragging it, and any other action, such as ACTION_UP, releases it.
		if(m_iActIndex == -1 || event.getAction() == MotionEvent.ACTION_MOVE)
		{
			float fDstX = event.getX();
			float fDstY = event.getY();

			if(m_iActIndex == -1 && event.getAction() == MotionEvent.ACTION_DOWN && m_IVCursors != null)
			{
				for(int iIter = 0; iIter < m_IVCursors.length; ++iIter)
				{
					// Strict comparisons mean a touch exactly on an edge misses; where cursors
					// overlap, the lowest index wins.
					if(	m_IVCursors[iIter] != null
						&& fDstX > mLPParams[iIter].leftMargin 
						&& fDstX < mLPParams[iIter].leftMargin + m_IVCursors[iIter].getWidth() 
						&& fDstY > mLPParams[iIter].topMargin
						&& fDstY < mLPParams[iIter].topMargin + m_IVCursors[iIter].getHeight())
					{
						m_iActIndex = iIter;
						break;
					}
				}
			}

			if(m_iActIndex >= 0 && m_iActIndex < m_IVCursors.length)
			{
				setCursorPosition(m_iActIndex, fDstX, fDstY);
				updateView();
			}
		}
		else
		{
			m_iActIndex = -1;
		}
		// Returning true consumes every event, so ACTION_MOVE keeps arriving after ACTION_DOWN.
		return(true);
	}
}
