/*
 * Opens one blog's text, picture, video or audio in preview widgets found in a host view
 * hierarchy. The constructor looks up the four widgets and a shared interceptor view, sizes the
 * interceptor to the screen height and gives it to every widget. Each previewX method then reads
 * its media from the blog directly, so the caller must pass a blog that has that media.
 */
package com.teldafen.ui.activities.blog;

import android.view.View;

import com.teldafen.init.UIInitializer;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.ui.views.blog.AudioPreview;
import com.teldafen.ui.views.blog.CommentPreview;
import com.teldafen.ui.views.blog.PicturePreview;
import com.teldafen.ui.views.blog.VideoPreview;
import com.trekea.androidapp.R;

public class BlogSimplePreview{


    private CommentPreview commentPreview;
    private PicturePreview picturePreview;
    private VideoPreview videoPreview;
    private AudioPreview audioPreview;

    private View mInterceptor;

    public BlogSimplePreview(View view){
         this.audioPreview = (AudioPreview) view.findViewById(R.id.audioplayerpreview);
        this.picturePreview = (PicturePreview) view.findViewById(R.id.picturepreviewblog);
        this.videoPreview = (VideoPreview) view.findViewById(R.id.videoplayerblog);
        this.commentPreview = (CommentPreview) view.findViewById(R.id.commentpreviewblog);
        mInterceptor = view.findViewById(R.id.interceptor);
        // Sets the interceptor's height to the full screen height taken from UIInitializer, so it
        // covers the views below regardless of the layout's own height.
        mInterceptor.getLayoutParams().height = UIInitializer.getScreenHeight();
        // Swallows clicks so they don't reach the views below
        mInterceptor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // All four widgets receive the same interceptor instance.
        this.videoPreview.setInterceptor(mInterceptor);
        this.picturePreview.setInterceptor(mInterceptor);
        this.audioPreview.setInterceptor(mInterceptor);
        this.commentPreview.setInterceptor(mInterceptor);
    }


    public void previewText(TKBlogObject blogSelected){
        this.commentPreview.openText(blogSelected.getComment().text, true);
    }

    public void previewPicture(TKBlogObject blogSelected){
        this.picturePreview.openPicture(blogSelected.getPicture().getPicture(), true);
    }

    public void previewVideo(TKBlogObject blogSelected){
        // Only previewVideo makes the interceptor visible here before opening its media.
        mInterceptor.setVisibility(View.VISIBLE);
        this.videoPreview.openVideo(blogSelected.getVideo().getVideo(), true, true, true);
    }

    public void previewAudio(TKBlogObject blogSelected){
          this.audioPreview.openAudio(blogSelected.getAudio().getSound().getPath(), true, true, true);
    }
}
