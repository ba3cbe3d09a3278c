/*
 * Constants naming the kinds of list rows, plus the contract each row implements: report its kind
 * through getType and build its view from an inflater and a convertView. Interface fields are
 * implicitly static and final. Each constant is the one before it plus one, so the kinds run from
 * 0 to 35 with no gaps.
 */
package ru.valvonex.framework.view;

import android.view.LayoutInflater;
import android.view.View;

public interface IListItem {
	/**
	 * Нулевое значение
	 */
	public final int TYPE_TITLE_IN_LIST = 0;

	/**
	 * Обшый список
	 */
	/** Item с фильмом, предлагаемым в разделе промо */
	public final int TYPE_VIDEO_FRAGMENT = TYPE_TITLE_IN_LIST + 1;
	/** Item с фильмом, рекламируемым */
	public final int TYPE_PROMO = TYPE_VIDEO_FRAGMENT + 1;
	/** Item для возможности сообщить о проблеме с видео */
	public final int TYPE_BUTTON_REPORT_A_PROBLEM = TYPE_PROMO + 1;
	/** Item для блока видеоподборок(используется в разделе промо) */
	public final int TYPE_VIDEO_SELECTIONS_BLOCK = TYPE_BUTTON_REPORT_A_PROBLEM + 1;
	/**
	 * Adding or removing a constant anywhere in the chain shifts every later value and TYPE_COUNT
	 * with it.
	 */
	public final int TYPE_WATCH_HISTORY = TYPE_VIDEO_SELECTIONS_BLOCK + 1;
	public final int TYPE_PERSONS = TYPE_WATCH_HISTORY + 1;
	public final int TYPE_CHECKER = TYPE_PERSONS + 1;
	public final int TYPE_VIDEO_AWARD = TYPE_CHECKER + 1;
	public final int TYPE_VIDEO_CASS = TYPE_VIDEO_AWARD + 1;
	public final int TYPE_CHOSE_CATALOG = TYPE_VIDEO_CASS + 1;
	public final int TYPE_VIDEO_NEW_POP = TYPE_CHOSE_CATALOG + 1;
	public final int TYPE_LOADER = TYPE_VIDEO_NEW_POP + 1;
	public final int TYPE_BANNER = TYPE_LOADER + 1;
	public final int TYPE_BANNER_BRANDING = TYPE_BANNER + 1;
	public final int TYPE_IVI_PLUS_BLOCK = TYPE_BANNER_BRANDING + 1;
	public final int TYPE_IVI_PLUS_INFO = TYPE_IVI_PLUS_BLOCK + 1;
	public final int TYPE_CLEAR_FILTER = TYPE_IVI_PLUS_INFO + 1;
	public final int TYPE_ACTIVATION_BLOCK = TYPE_CLEAR_FILTER + 1;
	public final int TYPE_RELATED = TYPE_ACTIVATION_BLOCK + 1;
	public final int TYPE_FAQ = TYPE_RELATED + 1;

	/**
	 * Блок
	 */
	public final int TYPE_PERSONS_BLOCK_GRID = TYPE_FAQ + 1;
	/**
	 * The group comments do not restart the count: TYPE_PERSONS_BLOCK_GRID is 21 and this is 22.
	 */
	public final int TYPE_VIDEO_SELECTION = TYPE_PERSONS_BLOCK_GRID + 1; 
	public final int TYPE_VIDEO_FRAGMENT_EDIT = TYPE_VIDEO_SELECTION + 1;
	public final int TYPE_VIDEO_FRAGMENT_TABLET = TYPE_VIDEO_FRAGMENT_EDIT + 1; 
	public final int TYPE_POSTERS_PAGER = TYPE_VIDEO_FRAGMENT_TABLET + 1;
	public final int TYPE_TITLE_IN_LIST_PLUS = TYPE_POSTERS_PAGER + 1;
	public final int TYPE_TITLE_PLUS = TYPE_TITLE_IN_LIST_PLUS + 1;
	public final int TYPE_PERSONS_BLOCK_LIST = TYPE_TITLE_PLUS + 1;
	public final int TYPE_WATCH_HISTORY_TABLET_LAND = TYPE_PERSONS_BLOCK_LIST + 1; 
	public final int TYPE_WATCH_HISTORY_TABLET_PORT = TYPE_WATCH_HISTORY_TABLET_LAND + 1; 

	public final int TYPE_SELECTIONS_GRID = TYPE_WATCH_HISTORY_TABLET_PORT + 1;

	/**
	 * Элемент
	 */
	public final int TYPE_TITLE_IN_LIST_GROSSING = TYPE_SELECTIONS_GRID + 1;
	public final int TYPE_TITLE_IN_LIST_RATING = TYPE_TITLE_IN_LIST_GROSSING + 1; 
	public final int TYPE_TITLE_IN_LIST_AWARD = TYPE_TITLE_IN_LIST_RATING + 1; 
	public final int TYPE_TITLE_IN_LIST_PERSON = TYPE_TITLE_IN_LIST_AWARD + 1;

	/**
	 * One past the last kind, 36 here, so it equals the number of kinds, and every value getType
	 * returns should be below it.
	 */
	public final int TYPE_COUNT = TYPE_TITLE_IN_LIST_PERSON + 1;
	/**
	 * Twice TYPE_COUNT, 72 here.
	 */
	public final int TYPE_COUNT_WITH_BIG = TYPE_COUNT * 2;

	/**
	 * Expected to return one of the constants above.
	 */
	public int getType();

	public View getView(LayoutInflater inflater, View convertView);

}
