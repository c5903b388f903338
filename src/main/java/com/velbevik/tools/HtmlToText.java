package com.velbevik.tools;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeVisitor;

/**
 * Class to convert a HTML String to text. Simple class, not taking into account
 * tables.
 */
public final class HtmlToText {
    /**
     * Visits the nodes of an element and collects them as plain text
     */
    static final class TextVisitor implements NodeVisitor {
        /**
         * Hold the converted text
         */
        private final StringBuilder buffer = new StringBuilder();
        /**
         * Length of current line w/o line wraps
         */
        private int lineLength = 0;

        private TextVisitor() {
            super();
        }

        /**
         * Hit when the node is first seen
         * 
         * 
         * @param node
         *            node found
         * @param nodeDepth
         *            the depth of the node from the root node
         */
        @Override
        public final void head(Node node, int nodeDepth) {
            String name = node.nodeName();

            // Text is taken from TextNode.text(), so its whitespace arrives already normalised.
            if (node instanceof TextNode) {
                TextNode textNode = (TextNode) node;
                append2(textNode.text());
            } else if (name.equals("li")) {
                // Each list item starts a new line with a " * " bullet. Because the text begins
                // with a newline, the line length is reset.
                append2("\n * ");
            }
        }

        /**
         * Hit when all the node's children (if any) have been visited
         * 
         * 
         * @param node
         *            node found
         * @param depth
         *            the depth of the node from the root node
         */
        @Override
        public final void tail(Node node, int depth) {

            String name = node.nodeName();
            // These are handled in tail, so the break or blank line comes after the element's
            // content.
            if (name.equals("br")) {
                append2("\n");
            } else if (StringUtil.in(name, "p", "h1", "h2", "h3", "h4", "h5")) {
                append2("\n\n");
            } else if (name.equals("a")) {
                append2(String.format(" <%s>", node.absUrl("href")));
            }
        }

        /**
         * Appends text text
         * 
         * @param text
         *            text to append
         */
        private void append2(String text) {
            // newlines always reset length count
            if (text.startsWith("\n")) {
                // The length resets to zero for any text that starts with a newline, even if it
                // contains more text after it.
                lineLength = 0;
            }

            // html gets rid of spaces
            if (text.equals(" ")
                    && (buffer.length() == 0 || StringUtil.in(
                            buffer.substring(buffer.length() - 1), " ", "\n"))) {
                // A single space is dropped at the start of the buffer or right after a space or
                // newline, so runs of spaces collapse.
                return;
            }

            // wrap text that does not fit on the current line
            int max = 800;
            // Text that would pass 800 characters on the current line is split on whitespace and
            // wrapped word by word. A single word longer than 800 still goes on one line.
            if (text.length() + lineLength > max) {
                String[] strings = text.split("\\s+");
                for (int i = 0; i < strings.length; i++) {
                    String word = strings[i];
                    // The last word gets no trailing space, so the original whitespace between
                    // this text and the next is not kept.
                    if (i != strings.length - 1) {
                        word = word + " ";
                    }
                    if (word.length() + lineLength > max) {
                        buffer.append("\n").append(word);
                        lineLength = word.length();
                    } else {
                        buffer.append(word);
                        lineLength += word.length();
                    }
                }
            } else {
                buffer.append(text);
                lineLength += text.length();
            }
        }

        @Override
        public final String toString() {
            return buffer.toString();
        }
    }
}
