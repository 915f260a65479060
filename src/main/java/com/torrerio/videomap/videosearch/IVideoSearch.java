package com.torrerio.videomap.videosearch;

/**
 * <p>
 * 视频查询接口，所有的视频查询类都应实现该接口
 * <p>
 * 定义两个抽象方法，{@link #valid()} 用来判断视频查询类的设置是否有效， {@link #search(VideoSearchResult)}
 * 视频搜索方法，该方法会调用 {@link VideoSearchResult#addVideoTimeRanges(VideoTimeRange...)}
 * 方法，并将搜索到的视频时间段数据添加进 {@link VideoSearchResult} 类中。
 * </p>
 */
public interface IVideoSearch {

	/**
	 * 视频查询类的设置是否有效，true代表有效，false代表无效。
	 * @return
	 */
	public boolean valid();
	
	/**
	 * 视频查询方法，调用{@link VideoSearchResult#addVideoTimeRanges(VideoTimeRange...)}，将结果添加进搜索结果类{@link VideoSearchResult}中。<br/>
	 * @param videoSearchResult
	 */
	public void search(VideoSearchResult videoSearchResult);
}
