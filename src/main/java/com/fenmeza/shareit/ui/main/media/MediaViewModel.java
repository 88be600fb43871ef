/*
 * Holds the file lists for photos, videos and music, plus a swipe-finished signal. Pages obtain it
 * from the parent container, so all three observe the same data. The setters use setValue, so they
 * must be called on the main thread. setSwipeRefreshing always posts false, which the pages treat
 * as the end of a swipe refresh.
 */
package com.fenmeza.shareit.ui.main.media;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.io.File;
import java.util.List;

public class MediaViewModel extends ViewModel {

    private MutableLiveData<List<File>> photos = new MutableLiveData<>();
    private MutableLiveData<List<File>> videos = new MutableLiveData<>();
    private MutableLiveData<List<File>> audios = new MutableLiveData<>();
    private MutableLiveData<Boolean> swipeRefreshing = new MutableLiveData<>();

    public void setPhotos(List<File> photoFiles){
        photos.setValue(photoFiles);
    }

    public LiveData<List<File>> getPhotos(){
        return photos;
    }

    public void setVideos(List<File> videoFiles){
        videos.setValue(videoFiles);
    }

    public LiveData<List<File>> getVideos() {
        return videos;
    }

    void setAudios(List<File> audioFiles){
        audios.setValue(audioFiles);
    }

    LiveData<List<File>> getAudios(){
        return audios;
    }

    void setSwipeRefreshing(){
        swipeRefreshing.setValue(false);// signals that the swipe refresh has finished
    }

    LiveData<Boolean> getSwipeRefreshing(){
        return swipeRefreshing;
    }
}
