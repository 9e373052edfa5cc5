/*
 * Base for objects that tie a view to a named colour through a pair of listeners built by the
 * subclass. bind first calls unbind, then stores the ResourceHelper change listener and the attach
 * listener returned by createBinding, so at most one pair is held at a time.
 */
package com.belnevo.musix.i;

import android.view.View;

import com.belnevo.musix.ResourceHelper;

abstract public class ViewBinding<T extends View> {

    T view;

    public ViewBinding(T view){
        this.view=view;
    }

    public ViewBinding(T view, String colorName){
        this.view=view;
        // createBinding runs here, inside the base constructor, before any subclass field
        // initializers have run.
        bind(colorName);
    }

    /**
     * Must return the change listener at index 0 and the attach listener at index 1, since bind
     * casts them in that order.
     */
    abstract public Object[] createBinding(T view, String colorName);

    private ResourceHelper.ChangeListener binding;
    private View.OnAttachStateChangeListener attachListener;

    public void bind(String colorName){
        unbind();
        if (view!=null) {
            Object[] results=createBinding(view, colorName);
            binding=(ResourceHelper.ChangeListener)results[0];
            attachListener=(View.OnAttachStateChangeListener)results[1];
        }
    }

    public void unbind(){
        if (attachListener!=null && view!=null) {view.removeOnAttachStateChangeListener(attachListener);}
        if (binding!=null) {ResourceHelper.removeChangeListener(binding);}
        binding=null;
        attachListener=null;
    }

}
