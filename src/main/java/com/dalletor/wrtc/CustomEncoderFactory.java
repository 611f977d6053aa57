/*
 * Wraps another VideoEncoderFactory: encoder creation is passed straight through, while the
 * advertised codec list is narrowed to entries whose name equals the preferred codec when one is
 * set. The forcePreferred flag is only stored here.
 */
package com.dalletor.wrtc;

import java.util.ArrayList;

import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoEncoder;
import org.webrtc.VideoEncoderFactory;

public class CustomEncoderFactory implements VideoEncoderFactory{
    private VideoEncoderFactory mFactory;
    private String mPreferredCodec;
    private boolean mForcePreferred;

    public CustomEncoderFactory(final VideoEncoderFactory factory,
                                final String preferredCodec,
                                boolean forcePreferred)
    {
        mFactory = factory;
        mPreferredCodec = preferredCodec;
        mForcePreferred = forcePreferred;
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo codecInfo)
    {
        return mFactory.createEncoder(codecInfo);
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs()
    {
        // A null preferred codec means no filtering, and the wrapped factory's array is returned
        // as is.
        if (mPreferredCodec != null)
        {
            ArrayList<VideoCodecInfo> list = new ArrayList<>();
            VideoCodecInfo[] infos = mFactory.getSupportedCodecs();
            for (int i=0; i<infos.length; ++i)
            {
                // The comparison is exact and case-sensitive. Every entry with that name is kept,
                // so several profiles of one codec all stay listed. If nothing matches, an empty
                // array is returned.
                if (infos[i].name.equals(mPreferredCodec))
                {
                    list.add(infos[i]);
                }
            }
            return list.toArray(new VideoCodecInfo[list.size()]);
        }
        else
            return mFactory.getSupportedCodecs();
    }
}
