/*
 * Abstract base for one scene in a chain: subclasses implement show, hide, next and back, while
 * the base holds links to the previous and next scene, an active flag, and empty default hooks.
 */
package com.evrovan.zhongyibang.views;

public abstract class SceneView {
    protected boolean activited = true;
    private SceneView lastview;
    private SceneView nextview;

    public abstract void show();

    public abstract void hide();

    public abstract void next();

    public abstract void back();

    public void submit(boolean omit) {
    }

    public void setLastView(SceneView lastview) {
        this.lastview = lastview;
    }

    public SceneView getLastView() {
        return lastview;
    }

    /**
     * Returns null unless a subclass overrides it, so callers must handle a missing title.
     */
    public String getTitle() {
        return null;
    }

    public void setNextView(SceneView nextview) {
        this.nextview = nextview;
    }

    public SceneView getNextView() {
        return nextview;
    }

    public void setActivited(boolean act) {
        this.activited = act;
    }

    public void lastCallback() {

    }

    public void cancelLoadingAnim() {

    }
}
