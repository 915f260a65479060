/*
 * Stores a camera position (x, y, z) and orientation (roll, pitch, yaw) and tracks whether they
 * were changed through the setters. The values are saved as attributes of a CameraLocation element
 * under a Desktop root and returned as an XML string. fromXML reads them back from such a string,
 * or from an element directly. When the string is missing, a template document supplies a node
 * that holds the current values.
 */
package com.torrerio.videomap.caliberation;

import com.torrerio.videomap.utilities.XmlObjectUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 类名称：CameraLocation
 * 类所在包：com.torrerio.videomap.caliberation
 */
public class CameraLocation {
    private double x;
    private double y;
    private double z;

    /**
     * 相机的横滚角
     */
    private double roll;
    /**
     * 相机的俯仰角
     */
    private double pitch;
    /**
     * 相机的偏航角
     */
    private double yaw;

    private boolean modified;

    public double getX() {
        return x;
    }

    /**
     * These setters raise the modified flag when the value changes, so direct edits to
     * coordinates or angles are seen by isModified.
     */
    public void setX(double x) {
        if (this.x != x) {
            this.x = x;
            modified = true;
        }
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        if (this.y != y) {
            this.y = y;
            modified = true;
        }
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        if (this.z != z) {
            this.z = z;
            modified = true;
        }
    }

    public double getRoll() {
        return roll;
    }

    public void setRoll(double roll) {
        if (this.roll != roll) {
            this.roll = roll;
            modified = true;
        }
    }

    public double getPitch() {
        return pitch;
    }

    public void setPitch(double pitch) {
        if (this.pitch != pitch) {
            this.pitch = pitch;
            modified = true;
        }
    }

    public double getYaw() {
        return yaw;
    }

    public void setYaw(double yaw) {
        if (this.yaw != yaw) {
            this.yaw = yaw;
            modified = true;
        }
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * True only when all six values equal zero, so a newly constructed instance is empty; -0.0
     * also counts as zero.
     */
    public boolean isEmpty() {
        return x == 0 && y == 0 && z == 0 && roll == 0 && yaw == 0 && pitch == 0;
    }

    public void fromXML(String hyperLink) {
        // If no CameraLocation node is found, the null element makes the next call do nothing and
        // the values stay unchanged.
        Element cameraLocationNode = findCameraLocationNode(hyperLink);
        fromXML(cameraLocationNode);
    }

    public void fromXML(Element cameraLocationNode) {
        if (cameraLocationNode != null) {
            // Fields are assigned directly rather than through the setters, so loading does not
            // raise the modified flag. A missing attribute reads as an empty string, and
            // Double.parseDouble then throws NumberFormatException; fields parsed before that
            // point keep their new values.
            x = Double.parseDouble(cameraLocationNode.getAttribute("cameraX"));
            y = Double.parseDouble(cameraLocationNode.getAttribute("cameraY"));
            z = Double.parseDouble(cameraLocationNode.getAttribute("cameraZ"));
            roll = Double.parseDouble(cameraLocationNode.getAttribute("cameraRoll"));
            pitch = Double.parseDouble(cameraLocationNode.getAttribute("cameraPitch"));
            yaw = Double.parseDouble(cameraLocationNode.getAttribute("cameraYaw"));
        }
    }

    private Element findCameraLocationNode(String hyperLink) {
        Element cameraLocationNode = null;
        // A null, empty, or literal "NULL" link falls back to a fresh template node, which holds
        // the current values, so loading it changes nothing.
        if (hyperLink == null || hyperLink.isEmpty() || hyperLink.equals("NULL")) {
            cameraLocationNode = findOrCreateCameraLocationNode();
        } else {
            Document xmlDocument = XmlObjectUtilities.stringToDocument(hyperLink);
            // An unparseable string ends the search with no node, so the values stay unchanged.
            if (xmlDocument != null) {
                Element parentNode = xmlDocument.getDocumentElement();
                // Only a root named Desktop is searched, and the first CameraLocation child wins
                // when there are several.
                if (parentNode.getNodeName().equals("Desktop")) {
                    Element[] childElementNodes = XmlObjectUtilities.getChildElementNodes(parentNode);
                    for (Element childElementNode : childElementNodes) {
                        if (childElementNode.getNodeName().equals("CameraLocation")) {
                            cameraLocationNode = childElementNode;
                            break;
                        }
                    }
                }
            }
        }
        return cameraLocationNode;
    }

    private Element findOrCreateCameraLocationNode() {
        Element cameraLocationNode = null;
        String link = VideoToolKit.initHyperLinkXml();
        Document xmlDocument = XmlObjectUtilities.stringToDocument(link);
        Element parentNode = xmlDocument.getDocumentElement();
        // When the template has no root element, a Desktop root is created so that a
        // CameraLocation child can be attached.
        if (parentNode == null) {
            parentNode = xmlDocument.createElement("Desktop");
            parentNode.setAttribute("xmlns", "http://www.vendor.example/desktop");
            xmlDocument.appendChild(parentNode);
        }
        Element[] childElementNodes = XmlObjectUtilities.getChildElementNodes(parentNode);
        for (Element childElementNode : childElementNodes) {
            if (childElementNode.getNodeName().equals("CameraLocation")) {
                cameraLocationNode = childElementNode;
                break;
            }
        }
        if (cameraLocationNode == null) {
            cameraLocationNode = xmlDocument.createElement("CameraLocation");
            toXML(cameraLocationNode);
            parentNode.appendChild(cameraLocationNode);
        }
        return cameraLocationNode;
    }

    public String toXML() {
        String hyperLink = "";
        String link = VideoToolKit.initHyperLinkXml();
        Document xmlDocument = XmlObjectUtilities.stringToDocument(link);
        // Unlike findOrCreateCameraLocationNode, this method does not handle a template with no
        // root element.
        Element parentNode = xmlDocument.getDocumentElement();

        Element[] childElementNodes = XmlObjectUtilities.getChildElementNodes(parentNode);
        Element cameraLocationNode = null;
        for (Element childElementNode : childElementNodes) {
            if (childElementNode.getNodeName().equals("CameraLocation")) {
                cameraLocationNode = childElementNode;
                break;
            }
        }

        // Any CameraLocation element from the template is replaced, so the output holds exactly
        // one, written from the current fields. fromXML(String) reads it back only when the root
        // is named Desktop.
        if (cameraLocationNode != null) {
            parentNode.removeChild(cameraLocationNode);
        }
        cameraLocationNode = xmlDocument.createElement("CameraLocation");

        toXML(cameraLocationNode);
        parentNode.appendChild(cameraLocationNode);

        hyperLink = XmlObjectUtilities.nodeToString(parentNode);
        return hyperLink;
    }

    public void toXML(Element cameraLocationNode) {
        // String.valueOf gives text that Double.parseDouble restores exactly; for example, 0.1 is
        // written as "0.1" and read back as the same double.
        cameraLocationNode.setAttribute("cameraX", String.valueOf(x));
        cameraLocationNode.setAttribute("cameraY", String.valueOf(y));
        cameraLocationNode.setAttribute("cameraZ", String.valueOf(z));

        cameraLocationNode.setAttribute("cameraRoll", String.valueOf(roll));
        cameraLocationNode.setAttribute("cameraPitch", String.valueOf(pitch));
        cameraLocationNode.setAttribute("cameraYaw", String.valueOf(yaw));
    }

    @Override
    public String toString() {
        // The modified flag is left out, so two locations with equal values print the same.
        return "CameraLocation{" +
                "x=" + x +
                ", y=" + y +
                ", z=" + z +
                ", roll=" + roll +
                ", pitch=" + pitch +
                ", yaw=" + yaw +
                '}';
    }
}
