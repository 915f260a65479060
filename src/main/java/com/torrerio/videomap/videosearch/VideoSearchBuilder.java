/*
 * Runs up to three filters over a set of videos and returns, for each local video that survives,
 * the frame ranges that matched. The constructor fixes the video set, and each addVideoSearch
 * overload stores one filter, a later call of the same overload replacing the earlier one. search
 * copies the videos, drops online ones and wraps each in a VideoSearchResult. It then passes that
 * shared result list through the time, spatial and camera-parameter filters in that order, each
 * narrowing the ranges left by the one before.
 */
package com.torrerio.videomap.videosearch;

import com.torrerio.videomap.caliberation.VideoManager;
import com.torrerio.videomap.caliberation.VideoToolKit;
import com.torrerio.videomap.scene.VideoManagers;

import java.util.ArrayList;

/**
 * 视频数据查询的建造者。<br/>
 * <p>
 * 执行 {@link #search()} 方法后会返回一个集合 <ArrayList&lt VideoSearchResult &gt>，
 * 该集合中的 {@link VideoSearchResult} 对象会包含一个视频数据和相应的时间段集合，
 * 这被时间段涵盖的帧即为搜索到的帧，将他们按顺序播放即可得到最终搜索结果视频。<br/>
 * 建造者模型支持连续调用 <i>addVideoSearch</i> 方法的，若方法顺序调用，且都不为 null，
 * 那么搜索后的结果会类似于与运算。<br/>
 * </p>
 */
public class VideoSearchBuilder {
	
	private VideoManagers videoManagers;
	private VideoSearchTime videoSearchTime;
	private VideoSearchRange videoSearchRange;
	private VideoSearchParameter videoSearchParameter;
	
	/**
	 * 创建{@link VideoSearchBuilder}建造者，传入{@link VideoManagers}对象以确定查询的视频。
	 * @param videoManagers
	 */
	public VideoSearchBuilder(VideoManagers videoManagers) {
		this.videoManagers = videoManagers;
	}
	
	/**
	 * 添加按时间查询的类，将根据配置对视频进行时间上的搜索。
	 * @param videoSearchTime
	 * @return
	 */
	public VideoSearchBuilder addVideoSearch(VideoSearchTime videoSearchTime){
		this.videoSearchTime = videoSearchTime;
		return this;
	}
	
	/**
	 * 添加按空间范围查询的类，将根据配置对视频进行空间范围上的搜索。
	 * @param videoSearchRange
	 * @return
	 */
	public VideoSearchBuilder addVideoSearch(VideoSearchRange videoSearchRange){
		this.videoSearchRange = videoSearchRange;
		return this;
	}
	
	/**
	 * 添加按相机参数查询的类，将根据配置对视频进行相机参数上的搜索。
	 * @param videoSearchParameter
	 * @return
	 */
	public VideoSearchBuilder addVideoSearch(VideoSearchParameter videoSearchParameter){
		this.videoSearchParameter = videoSearchParameter;
		return this;
	}
	
	/**
	 * 搜索方法，确定搜索条件后调用此方法启动搜索。返回结果集合中的每个 {@link VideoSearchResult} 对象都是一个视频数据和时间段集合。
	 * 时间段数据均为帧索引，可结合 {@link VideoSearchResult#getTimeInterval()} 换算成时间。
	 * @return
	 */
	public ArrayList<VideoSearchResult> search(){
		ArrayList<VideoSearchResult> results = new ArrayList<>();
		// With no filter set, the empty list is returned without opening any video.
		if(videoSearchTime == null && videoSearchRange == null && videoSearchParameter == null){
			return results;
		}else{
			ArrayList<VideoManager> videoManagerArrayList = new ArrayList<>();
			for(int i = 0; i<videoManagers.size(); i++){
				videoManagerArrayList.add(videoManagers.get(i));
			}
			
			//过滤掉网络视频
			for(int i = videoManagerArrayList.size()-1; i>=0; i--){
				VideoManager videoManager = videoManagerArrayList.get(i);
				if (VideoToolKit.isOnlineVideo(videoManager.getAddress())) {
					videoManagerArrayList.remove(i);
				}
			}
			
			if(!videoManagerArrayList.isEmpty()){
				for(VideoManager videoManager : videoManagerArrayList){
					results.add(new VideoSearchResult(videoManager));
				}
				
				// Time runs first because it only appends ranges, while the spatial and parameter
				// filters seed an empty result with the whole video and then narrow it, so
				// changing the order changes which frames later filters see.
				boolean needContinue = runSearch(videoSearchTime, results);
				if(!needContinue){
					return results;
				}
				needContinue = runSearch(videoSearchRange, results);
				if(!needContinue){
					return results;
				}
				needContinue = runSearch(videoSearchParameter, results);
				if(!needContinue){
					return results;
				}
			}
		}
		return results;
	}
	
	/**
	 * @param videoSearch
	 * @param results
	 * @return  continue or not
	 */
	private boolean runSearch(IVideoSearch videoSearch, ArrayList<VideoSearchResult> results) {
		// Returns false to stop the chain once every video has been dropped. A null filter is
		// skipped and counts as passing, but a filter whose valid() is false empties the whole
		// list, so it yields no results rather than being ignored.
		if(results.isEmpty()){
			return false;
		}
		if(videoSearch != null){
			if(videoSearch.valid()){
				// Backwards for the same reason as the online-video pass: results with no ranges
				// left are removed by index.
				for (int i = results.size() - 1; i >= 0; i--) {
					VideoSearchResult videoSearchResult = results.get(i);
					videoSearch.search(videoSearchResult);
					if(videoSearchResult.getVideoTimeRanges().isEmpty()){
						results.remove(i);
					}
				}
			}else{
				results.clear();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 求区间交集。如{2,5},{3,6}返回{3,5}; 若区间无交集或输入有问题，返回null
	 * 
	 * @param start1
	 * @param end1
	 * @param start2
	 * @param end2
	 * @return
	 */
	public static int[] findIntersection(int start1, int end1, int start2,
			int end2) {
		// Both intervals are closed, so touching ends still intersect: {2,5} and {5,8} give {5,5},
		// while {2,4} and {5,8} give null.
		if (end1 >= start2 && end2 >= start1) {
			int intersectionStart = Math.max(start1, start2);
			int intersectionEnd = Math.min(end1, end2);
			return new int[] { intersectionStart, intersectionEnd };
		}
		return null;
	}
}
