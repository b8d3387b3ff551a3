/*
 * Mirrors a maximize in the Eclipse 4 workbench onto a fixed set of other parts. When any model
 * element gains the "Maximized" tag, parts whose IDs match certain markers get "Minimized" (some
 * also get "MinimizedByZoom"), and losing that tag removes them again. hookListeners subscribes
 * tagChangeListener to every tag change once injection is done, and unhookListeners drops it on
 * disposal, so the listener runs only between the two. The listener calls setMinimizedTag, which
 * reads the model service and application from the static CitiProperties, and then always asks
 * MinMaxHook to adjust controls.
 */
package com.ibm.ts.citi.addons;

import com.ibm.ts.citi.util.CitiProperties;
import com.ibm.ts.citi.util.MinMaxHook;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.custom.CTabFolder;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class CitiMinMaxAddon {
    /**
     * Tag strings matched exactly against the tags carried in events and added to or removed from
     * part tag lists.
     */
    private static String MINIMIZED = "Minimized";
    private static String MAXIMIZED = "Maximized";
    private static String MINIMIZED_BY_ZOOM = "MinimizedByZoom";

    @Inject
    IEventBroker eventBroker;

    @PostConstruct
    protected void hookListeners() {
        // Sets a JVM-wide system property recording that this addon's setup has run; any code in
        // the process can read it.
        System.setProperty("citi.custom.swt.addon", "loaded");
        // The trailing wildcard subscribes to every tag event on any application element, not only
        // maximize changes, so the handler filters them itself.
        eventBroker.subscribe("org/eclipse/e4/ui/model/application/ApplicationElement/tags/*", tagChangeListener);
    }

    @PreDestroy
    void unhookListeners() {
        eventBroker.unsubscribe(tagChangeListener);
    }

    private EventHandler tagChangeListener = new EventHandler() {
        @Override
        public void handleEvent(Event event) {
            Object changedObj = event.getProperty(UIEvents.EventTags.ELEMENT);
            // Events whose element is not a model UI element, including a missing property, are
            // dropped before any tag work or control adjustment.
            if (!(changedObj instanceof MUIElement))
                return;

            MUIElement changedElement = (MUIElement)changedObj;
            if( UIEvents.isADD(event)) {
                // Only an added "Maximized" tag triggers minimizing; any other added tag falls
                // through to the control adjustment alone.
                if( UIEvents.contains(event, UIEvents.EventTags.NEW_VALUE, MAXIMIZED)) {
                    setMinimizedTag(changedElement, true);
                }
            } else if( UIEvents.isREMOVE(event)) {
                if( UIEvents.contains(event, UIEvents.EventTags.OLD_VALUE, MAXIMIZED)) {
                    setMinimizedTag(changedElement, false);
                }
            }
            
            // Runs after every tag event on a UI element, whether or not a maximize change was
            // found.
            MinMaxHook.adjustControls();
        }
    };

    void setMinimizedTag(MUIElement element, boolean value ) {
        // Collects every part stack in the application presentation; the maximized element is
        // skipped by identity below.
        List<MPartStack> stacks = CitiProperties.modelService.findElements(CitiProperties.app, null, MPartStack.class, null, EModelService.PRESENTATION);
        
        for(MPartStack theStack : stacks ) {
            // Do not tag the maximized stack
            if( theStack == element )
                continue;
            // Only stacks rendered with a tab folder widget lead to tagging; unrendered stacks and
            // other widgets are passed over.
            if( theStack.isToBeRendered() && (theStack.getWidget() instanceof CTabFolder) ) {
                CTabFolder ctf = (CTabFolder) theStack.getWidget();
                // An empty tab folder is skipped only when minimizing; on restore it still counts,
                // so the tags get removed.
                if( ctf.getItemCount() <= 0 && value ) 
                    continue;

                // The scan covers every element in the active perspective, not just those in
                // theStack, so it repeats once for each stack that passes the checks above.
                List<MUIElement> parts = CitiProperties.modelService.findElements(CitiProperties.app, null, MUIElement.class, null, EModelService.IN_ACTIVE_PERSPECTIVE);
                for(MUIElement thePart : parts ) {
                    String elementId = thePart.getElementId();
                    if (elementId != null) {
                        // IDs are matched by substring, so any ID containing one of these markers
                        // gets both tags.
                        if(  elementId.contains("ITDT-BUTTON-BAR") ||
                             elementId.contains("ITDT-TOWN-NAVIGATOR") || 
                             elementId.contains("ITDT-STATUS-INFO") ||
                             elementId.contains("ITDT-XE-SERVER") ||
                             elementId.contains("ITDT-CITI-NAVIGATOR")  ) {
                            if (value) {
                                thePart.getTags().add(MINIMIZED);
                                thePart.getTags().add(MINIMIZED_BY_ZOOM);
                            } else {
                                thePart.getTags().remove(MINIMIZED);
                                thePart.getTags().remove(MINIMIZED_BY_ZOOM);
                            }
                        }
                        // These areas, but for the maximized one, get only "Minimized", never
                        // "MinimizedByZoom".
                        if (thePart != element && (elementId.contains("com.ibm.ts.citi.view.area.Hamlet") ||
                            elementId.contains("com.ibm.ts.citi.view.area.CitiView")) ) {
                            if (value) {
                                thePart.getTags().add(MINIMIZED);
                            } else {
                                thePart.getTags().remove(MINIMIZED);
                            }
                        }
                    }
                }
            }
       }
   }
}
