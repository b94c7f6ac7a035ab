/*
 * Response variant that carries its content as an array of rich-content nodes.
 */
package com.garrino.snapschool.data.model;

import com.garrino.snapschool.ui.utils.richcontent.Node;

public class DutyResponseV2 extends DutyResponseBase {
    public Node[] nodes;
}
