/*
 * Describes one toolbar element (button, named component, separator, spacer, glue or line break)
 * that is parsed from a comma-separated entry and written back to one. createToolBarComponent
 * reads args[0] as the element name and later fields as options, and getSaveString produces the
 * same field layout, so an element round-trips. Shared instances for the plain kinds are created
 * on first use. A class-wide label map set through setLabelHashMap supplies display text for
 * toString. The is... predicates classify elements by type for duplication and uniqueness checks.
 */
package org.welrazo.v2c;

import java.util.HashMap;

public class V2CToolBarComponent implements Cloneable {
        static final int TYPE_UNDEFINED = 0;
        static final int TYPE_BUTTON = 1;
        static final int TYPE_COMPONENT = 2;
        static final int TYPE_SEPARATOR = 3;
        static final int TYPE_SPACER = 4;
        static final int TYPE_GLUE = 5;
        static final int TYPE_NEWLINE = 6;

        /**
         * Indexed by the TYPE_ constants, so slNames[nType] is the name that is both parsed and
         * saved; index 0, for TYPE_UNDEFINED, is empty.
         */
        static final String[] slNames = {
            "",
            "Button",
            "Component",
            "Separator",
            "Spacer",
            "Glue",
            "NewLine"
        };

        /**
         * Filled lazily by the get... methods below; each later call returns the same object.
         */
        static V2CToolBarComponent vtbcSeparator;
        static V2CToolBarComponent vtbcGlue;
        static V2CToolBarComponent vtbcSpacer;
        static V2CToolBarComponent vtbcNewLine;

        final int nType;
        final V2CAbstractAction vAction;
        String sComponentName;
        /**
         * Meaningful only for spacers; it stays 0 until parseOption or the constructor sets it.
         */
        int nWidth;
        /**
         * Maps an element or component name to display text for toString; while it is null, names
         * are shown as they are.
         */
        static HashMap hmLabels;

        static V2CToolBarComponent getSeparator() {
            if (vtbcSeparator == null) {
                vtbcSeparator = new V2CToolBarComponent(TYPE_SEPARATOR);
            }
            return vtbcSeparator;
        }

        static V2CToolBarComponent getSpacer() {
            if (vtbcSpacer == null) {
                vtbcSpacer = new V2CToolBarComponent(TYPE_SPACER);
            }
            return vtbcSpacer;
        }

        static V2CToolBarComponent getGlue() {
            if (vtbcGlue == null) {
                vtbcGlue = new V2CToolBarComponent(TYPE_GLUE);
            }
            return vtbcGlue;
        }

        static V2CToolBarComponent getNewLine() {
            if (vtbcNewLine == null) {
                vtbcNewLine = new V2CToolBarComponent(TYPE_NEWLINE);
            }
            return vtbcNewLine;
        }

        /**
         * Returns the action named by args[1] only when its getType is 0 or 2. A missing name, an
         * unknown action (which is also logged) or any other type gives null, and
         * createToolBarComponent then creates no button.
         */
        static V2CAbstractAction getJButtonAction(String[] args) {
            if (args.length < 2) {
                return null;
            }
            V2CAbstractAction action = V2CAction.getAction(args[1]);
            if (action == null) {
                System.out.println("unknown action: " + args[1]);
                return null;
            }
            switch (action.getType()) {
            case 0:
            case 2:
                return action;
            default:
                return null;
            }
        }

        /**
         * Returns null for an unknown element name, for a Button whose action is rejected, or for
         * a Component with no name field. A Spacer receives all args so that a w: width can be
         * read; for example {"Spacer","w:20"} gives width 20.
         */
        static V2CToolBarComponent createToolBarComponent(String[] args) {
            String name = args[0];
            if (name.equals(slNames[TYPE_BUTTON])) {
                V2CAbstractAction action = getJButtonAction(args);
                if (action != null) {
                    return new V2CToolBarComponent(TYPE_BUTTON, action);
                }
            } else if (name.equals(slNames[TYPE_COMPONENT])) {
                if (args.length >= 2) {
                    return new V2CToolBarComponent(TYPE_COMPONENT, args);
                }
            } else if (name.equals(slNames[TYPE_SEPARATOR])) {
                return new V2CToolBarComponent(TYPE_SEPARATOR);
            } else if (name.equals(slNames[TYPE_SPACER])) {
                return new V2CToolBarComponent(TYPE_SPACER, args);
            } else if (name.equals(slNames[TYPE_GLUE])) {
                return new V2CToolBarComponent(TYPE_GLUE);
            } else if (name.equals(slNames[TYPE_NEWLINE])) {
                return new V2CToolBarComponent(TYPE_NEWLINE);
            } else {
                System.out.println("unknown element: " + name);
            }
            return null;
        }

        public V2CToolBarComponent(int nType, V2CAbstractAction action) {
            this(nType, action, null);
        }

        public V2CToolBarComponent(int nType, String[] args) {
            this(nType, null, args);
        }

        public V2CToolBarComponent(int nType) {
            this(nType, null, null);
        }

        /**
         * Every constructor ends here. A spacer whose width parseOption left unset defaults to 50:
         * {"Spacer"} leaves nWidth at 0, which becomes 50.
         */
        public V2CToolBarComponent(int nType, V2CAbstractAction action,
                                   String[] args) {
            this.nType = nType;
            vAction = action;
            parseOption(args);
            if (this.nType == TYPE_SPACER && nWidth <= 0) {
                nWidth = 50;
            }
        }

        /**
         * Options come only from args[1]. For a spacer, any option present forces nWidth to at
         * least 1, so "w:x" or "w:-5" gives 1 rather than the default 50.
         */
        void parseOption(String[] args) {
            if (args == null || args.length <= 1) {
                return;
            }
            if (nType == TYPE_COMPONENT) {
                sComponentName = args[1];
            } else if (nType == TYPE_SPACER) {
                String sOption = args[1];
                int n = 0;
                if (sOption.startsWith("w:")) {
                    try {
                        n = Integer.parseInt(sOption.substring(2));
                    } catch (NumberFormatException e) {
                    }
                }
                nWidth = Math.max(n, 1);
            }
        }

        int getType() {
            return nType;
        }

        V2CAbstractAction getAction() {
            return vAction;
        }

        String getComponentName() {
            return sComponentName;
        }

        int getWidth() {
            return nWidth;
        }

        /**
         * Clamps the value so a spacer never gets a zero or negative width.
         */
        void setWidth(int n) {
            nWidth = Math.max(n, 1);
        }

        boolean isWidthConfigurable() {
            return nType == TYPE_SPACER;
        }

        boolean isDuplicatable() {
            return nType != TYPE_BUTTON && nType != TYPE_COMPONENT;
        }

        /**
         * Among components, only the one named ButtonPanel is not reported as unique.
         */
        boolean isUnique() {
            return nType == TYPE_COMPONENT && sComponentName != null
                && !sComponentName.equals("ButtonPanel");
        }

        boolean isUniqueInWritePanel() {
            return nType == TYPE_BUTTON || nType == TYPE_COMPONENT;
        }

        /**
         * Rebuilds the entry that createToolBarComponent reads. Separator, glue and newline save
         * as the bare name, for example "Glue". A spacer of width 20 saves as "Spacer,w:20", and a
         * button saves its action name after "Button,". The result is null when a button lacks an
         * action or name, or a component lacks a name.
         */
        String getSaveString() {
            String elemName = slNames[nType];
            if (nType == TYPE_SEPARATOR || nType == TYPE_GLUE
                || nType == TYPE_NEWLINE) {
                return elemName;
            }
            StringBuffer sb = new StringBuffer(elemName);
            sb.append(',');
            if (nType == TYPE_BUTTON) {
                String originalName;
                if (vAction == null
                    || (originalName = vAction.getName()) == null) {
                    return null;
                }
                sb.append(originalName);
            } else if (nType == TYPE_COMPONENT) {
                if (sComponentName == null || sComponentName.length() == 0) {
                    return null;
                }
                sb.append(sComponentName);
            } else if (nType == TYPE_SPACER) {
                sb.append("w:");
                // The clamp keeps the saved width at least 1, so it reads back as the same
                // positive value.
                sb.append(String.valueOf(Math.max(nWidth, 1)));
            }
            return sb.toString();
        }

        /**
         * Makes a shallow copy through Object.clone, which succeeds because the class implements
         * Cloneable. The copy shares the action and name references.
         */
        V2CToolBarComponent doClone() {
            try {
                return (V2CToolBarComponent)clone();
            } catch (CloneNotSupportedException e) {
            }
            return null;
        }

        /**
         * Buttons are equal only when they hold the very same action object, components when their
         * names match. Any two elements of another kind are equal, whatever a spacer's width.
         */
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof V2CToolBarComponent)) {
                return false;
            }
            V2CToolBarComponent vtbcOther = (V2CToolBarComponent)obj;
            if (nType != vtbcOther.nType) {
                return false;
            } else if (nType == TYPE_BUTTON) {
                return (vAction == vtbcOther.vAction);
            } else if (nType == TYPE_COMPONENT) {
                return (sComponentName.equals(vtbcOther.sComponentName));
            } else {
                return true;
            }
        }

        /**
         * Adds the action and name hashes to the type, so equal elements hash alike; spacers of
         * different widths share a hash, as equals requires.
         */
        public int hashCode() {
            int n = nType;
            if (vAction != null) {
                n += vAction.hashCode();
            }
            if (sComponentName != null) {
                n += sComponentName.hashCode();
            }
            return n;
        }

        static void setLabelHashMap(HashMap hmLabels) {
            V2CToolBarComponent.hmLabels = hmLabels;
        }

        /**
         * A button shows its action's own text. Other kinds look up their name in the label map,
         * so "Spacer" shows its mapped label if there is one and "Spacer" otherwise. An undefined
         * type falls through to Object.toString.
         */
        public String toString() {
            String name = null;
            switch (nType) {
            case TYPE_BUTTON:
                return vAction.toString();
            case TYPE_COMPONENT:
                name = sComponentName;
                break;
            case TYPE_SEPARATOR:
                name = "Separator";
                break;
            case TYPE_SPACER:
                name = "Spacer";
                break;
            case TYPE_GLUE:
                name = "Glue";
                break;
            case TYPE_NEWLINE:
                name = "NewLine";
                break;
            }
            if (name != null) {
                String label = null;
                HashMap hmLabels = V2CToolBarComponent.hmLabels;
                if (hmLabels != null) {
                    label = (String)hmLabels.get(name);
                }
                return (label != null) ? label : name;
            } else {
                return super.toString();
            }
        }
    }
