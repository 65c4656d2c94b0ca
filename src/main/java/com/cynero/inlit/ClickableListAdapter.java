/*
 * Binds each row map to a fixed set of views, given by id, inside one inflated layout. The views
 * are found once for each new row view and cached in a holder stored as its tag. Each child view's
 * own tag string decides how it is bound. A "TextView" gets text from the map under the matching
 * obj key. An "ImageButton" reads a config array from obj whose flag bits pick a background color,
 * an image and a click listener.
 */
package com.cynero.inlit;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClickableListAdapter extends BaseAdapter {

    private static final String TAG = "ClickableListAdapter";
    private Context m_CContext = null;
    private List<Map<String, Object>> m_LMList = null;
    private int m_iRsrc = -1;
    private LayoutInflater m_LIInflater = null;
    private int[] m_iId = null;
    private Object[] m_OObj = null;
    /**
     * Reassigned on every getView call, so it only describes the row being bound at that moment.
     */
    private BulbViewHolder m_BVHHolder = null;

    public ClickableListAdapter(final Context c,
                                final List<Map<String, Object>> LMList,
                                final int resource,
                                final Object[] obj,
                                final int[] id) {
        m_LMList = LMList;
        m_CContext = c;
        m_iRsrc = resource;
        m_LIInflater = (LayoutInflater) m_CContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Copies the arrays so later changes to the caller's arrays do not reach the adapter;
        // obj[i] pairs with id[i], so obj must be at least as long as id.
        m_OObj = new Object[obj.length];
        m_iId = new int[id.length];
        System.arraycopy(obj, 0, m_OObj, 0, obj.length);
        System.arraycopy(id, 0, m_iId, 0, id.length);

    }

    @Override
    public int getCount() {
        return m_LMList.size();
    }

    @Override
    public Object getItem(final int position) {
        return m_LMList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        Log.d(TAG, "getView" + position);
        View aNewConvertView = convertView;

        if (null == aNewConvertView) {
            aNewConvertView = m_LIInflater.inflate(m_iRsrc, null);
            m_BVHHolder = new BulbViewHolder();

            // The lookups run once per inflated row; recycled rows reuse the cached views through
            // the tag.
            m_BVHHolder.m_VView = new View[m_iId.length];
            for(int iIter = 0; iIter < m_BVHHolder.m_VView.length; iIter++) {
                m_BVHHolder.m_VView[iIter] = aNewConvertView.findViewById(m_iId[iIter]);

            }

            aNewConvertView.setTag(m_BVHHolder);
        } else {
            m_BVHHolder = (BulbViewHolder) aNewConvertView.getTag();
        }

        // The cast requires every row to be a HashMap; any other Map type throws
        // ClassCastException.
        final HashMap<String, Object> HMInfo = (HashMap<String, Object>) m_LMList.get(position);
        if (null != HMInfo) {
            for (int iIter = 0; iIter < m_BVHHolder.m_VView.length; iIter++) {
                // The view's tag string, not its class, decides how it is bound.
                if ("TextView".equals(m_BVHHolder.m_VView[iIter].getTag())) {
                    final TextView tv = (TextView) m_BVHHolder.m_VView[iIter];
                    tv.setText(HMInfo.get(m_OObj[iIter]).toString());
                }

                if ("ImageButton".equals(m_BVHHolder.m_VView[iIter].getTag())) {
                    final ImageButton ib = (ImageButton) m_BVHHolder.m_VView[iIter];
                    // Config array: [0] Integer flags, [2] key of a Long color in the row map, [3]
                    // and [4] image resource ids, [5] a click listener; [1] is not read here.
                    Object[] Obj = (Object[]) m_OObj[iIter];
                    // Example: flags 13 (0b1101) set the color, the image from [3] and the
                    // listener, and skip [4]; when bits 4 and 2 are both set, [4] wins because it
                    // is applied last.
                    if (((Integer) Obj[0] & 0b00001000) == 0b00001000) {
                        // The Long is narrowed to int, keeping its low 32 bits as the ARGB color.
                        ib.setBackgroundColor(((Long) HMInfo.get(Obj[2].toString())).intValue());
                    }

                    if (((Integer) Obj[0] & 0b00000100) == 0b00000100) {
                        ib.setImageResource((Integer) Obj[3]);
                    }

                    if (((Integer) Obj[0] & 0b00000010) == 0b00000010) {
                        ib.setImageResource((Integer) Obj[4]);
                    }

                    if (((Integer) Obj[0] & 0b00000001) == 0b00000001) {
                        ib.setOnClickListener((View.OnClickListener) Obj[5]);
                    }

                }


            }
        }

        return aNewConvertView;
    }


    private class BulbViewHolder {
        /**
         * One entry per id, in the same order as m_iId and m_OObj.
         */
        public View[] m_VView = null;
    }
}
