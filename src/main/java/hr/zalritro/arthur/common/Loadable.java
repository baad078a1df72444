/*
 * Show, hide, load and lifecycle calls for content views such as AsyncImageView.
 */
package hr.zalritro.arthur.common;

interface Loadable {
	void show();

	void hide();

	void clear();

	void destroy();

	void resume();

	void pause();

	int getState();

	void load(String string);
}
