/*
 * Compares two integers, lhs and rhs, using the condition named in "args", and reports which way
 * it went. The operands come from "args" at creation and, while an operand is still unset, from
 * setLhs or setRhs. There are two entry points: the "if.eval" receptor fires "onThen" or "onElse",
 * while an "evaluate" message sends "emit" messages to fixed component ids. After either
 * evaluation both operands are reloaded from "args", so operands that came from messages must be
 * supplied again.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

@Receptors({
        @Receptor({"if.lhs", "setLhs"}),
        @Receptor({"if.rhs", "setRhs"}),
        @Receptor({"if.eval", "evalCondition"})
})
@Signals({
        @Signal({"if.then", "onThen"}),
        @Signal({"if.else", "onElse"})
})
public class MIAIf extends MIABaseComponent {

    // Expected values are "equal", "nequal", "great", "gequal", "less" or "lequal", compared
    // ignoring case. Any other text, including the empty string optString gives for a missing key,
    // takes the else path.
    private String condition    = "";
    // Integer.MIN_VALUE marks an operand as unset, so a real value of Integer.MIN_VALUE is also
    // treated as missing.
    private int lhs             = Integer.MIN_VALUE;
    private int rhs             = Integer.MIN_VALUE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            condition = getComponent().optJSONObject("args").optString("condition");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The text is parsed as a float and truncated toward zero, so "3.9" gives 3 and "-2.5"
            // gives -2. A missing key makes parseFloat throw and leaves the operand unset.
            lhs = (int) Float.parseFloat(getComponent().optJSONObject("args").optString("lhs"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            rhs = (int) Float.parseFloat(getComponent().optJSONObject("args").optString("rhs"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String from, String message, Object obj) {
        // Any obj that is not a MessageModel is replaced by a fresh one, so the command is read
        // only from a MessageModel's trigger event.
        MessageModel msg = new MessageModel();
        if (obj instanceof MessageModel) {
            msg = (MessageModel) obj;
        }

        String cmd = msg.getTrigger_event();
        if (cmd.equalsIgnoreCase("evaluate")) {
            // Until both operands are set, evaluation is skipped: no message is sent and the
            // operands are kept.
            if (lhs == Integer.MIN_VALUE || rhs == Integer.MIN_VALUE || condition == null) {
                return null;
            }

            // A true result sends "emit" to "list_loader" and "private_container"; a false one
            // sends it to "nodata_loader" and "blocked_container". For example, condition "gequal"
            // with lhs 5 and rhs 5 takes the true path.
            if (condition.equalsIgnoreCase("equal")) {
                if (lhs == rhs) {
                    MessageModel emitMessage = new MessageModel();
                    emitMessage.setTrigger_event("emit");
                    getDispatcher().dispatchMessage("list_loader", emitMessage);
                    getDispatcher().dispatchMessage("private_container", emitMessage);
                } else {
                    MessageModel emitMessage = new MessageModel();
                    emitMessage.setTrigger_event("emit");
                    getDispatcher().dispatchMessage("nodata_loader", emitMessage);
                    getDispatcher().dispatchMessage("blocked_container", emitMessage);
                }
            } else if (condition.equalsIgnoreCase("nequal")) {
                if (lhs != rhs) {
                    MessageModel emitMessage = new MessageModel();
                    emitMessage.setTrigger_event("emit");
                    getDispatcher().dispatchMessage("list_loader", emitMessage);
                    getDispatcher().dispatchMessage("private_container", emitMessage);
                } else {
                    MessageModel emitMessage = new MessageModel();
                    emitMessage.setTrigger_event("emit");
                    getDispatcher().dispatchMessage("nodata_loader", emitMessage);
                    getDispatcher().dispatchMessage("blocked_container", emitMessage);
                }
            } else if (condition.equalsIgnoreCase("great")) {
                if (lhs > rhs) {
                    MessageModel emitMessage = new MessageModel();
                    emitMessage.setTrigger_event("emit");
                    getDispatcher().dispatchMessage("list_loader", emitMessage);
                    getDispatcher().dispatchMessage("private_container", emitMessage);
                } else {
                    MessageModel emitMessage = new MessageModel();
                    emitMessage.setTrigger_event("emit");
                    getDispatcher().dispatchMessage("nodata_loader", emitMessage);
                    getDispatcher().dispatchMessage("blocked_container", emitMessage);
                }
            } else if (condition.equalsIgnoreCase("gequal")) {
                if (lhs >= rhs) {
                    MessageModel emitMessage = new MessageModel();
                    emitMessage.setTrigger_event("emit");
                    getDispatcher().dispatchMessage("list_loader", emitMessage);
                    getDispatcher().dispatchMessage("private_container", emitMessage);
                } else {
                    MessageModel emitMessage = new MessageModel();
                    emitMessage.setTrigger_event("emit");
                    getDispatcher().dispatchMessage("nodata_loader", emitMessage);
                    getDispatcher().dispatchMessage("blocked_container", emitMessage);
                }
            } else if (condition.equalsIgnoreCase("less")) {
                if (lhs < rhs) {
                    MessageModel emitMessage = new MessageModel();
                    emitMessage.setTrigger_event("emit");
                    getDispatcher().dispatchMessage("list_loader", emitMessage);
                    getDispatcher().dispatchMessage("private_container", emitMessage);
                } else {
                    MessageModel emitMessage = new MessageModel();
                    emitMessage.setTrigger_event("emit");
                    getDispatcher().dispatchMessage("nodata_loader", emitMessage);
                    getDispatcher().dispatchMessage("blocked_container", emitMessage);
                }
            } else if (condition.equalsIgnoreCase("lequal") && lhs <= rhs) {
                MessageModel emitMessage = new MessageModel();
                emitMessage.setTrigger_event("emit");
                getDispatcher().dispatchMessage("list_loader", emitMessage);
                getDispatcher().dispatchMessage("private_container", emitMessage);
            } else {
                // unknown condition or "lequal" not met
                MessageModel emitMessage = new MessageModel();
                emitMessage.setTrigger_event("emit");
                getDispatcher().dispatchMessage("nodata_loader", emitMessage);
                getDispatcher().dispatchMessage("blocked_container", emitMessage);
            }

            // This reset runs after every evaluation. Operands with an "args" value get it back,
            // and operands without one return to unset, so the next setLhs or setRhs can fill
            // them.
            try {
                lhs = (int) Float.parseFloat(getComponent().optJSONObject("args").optString("lhs"));
            } catch (Exception e) {
                lhs = Integer.MIN_VALUE;
            }

            try {
                rhs = (int) Float.parseFloat(getComponent().optJSONObject("args").optString("rhs"));
            } catch (Exception e) {
                rhs = Integer.MIN_VALUE;
            }
        } else if(cmd.equalsIgnoreCase("setLhs")) {
            setLhs(msg.getMessage());
        } else if(cmd.equalsIgnoreCase("setRhs")) {
            setRhs(msg.getMessage());
        } else if (cmd.equalsIgnoreCase("whichOne")) {
            if (lhs == Integer.MIN_VALUE) {
                return "lhs";
            } else if (rhs == Integer.MIN_VALUE) {
                return "rhs";
            }
        }

        return null;
    }

    private void setLhs(Object obj) {
        // An operand that is already set, whether from "args" or an earlier call, is never
        // overwritten; only an unset one is filled.
        if (obj == null || lhs != Integer.MIN_VALUE) {
            return;
        }

        // obj's text must parse as a float, or Float.valueOf throws NumberFormatException. The
        // value is truncated, so "7.8" gives 7.
        lhs = Float.valueOf(obj.toString()).intValue();
    }

    private void setRhs(Object obj) {
        if (obj == null || rhs != Integer.MIN_VALUE) {
            return;
        }

        rhs = Float.valueOf(obj.toString()).intValue();
    }

    // The receptor counterpart of the "evaluate" message. It uses the same comparisons but reports
    // the result by firing "onThen" or "onElse" rather than dispatching to fixed ids, and obj is
    // ignored.
    private void evalCondition(Object obj) {
        // Nothing fires until both operands are set. Either signal's payload is always true; the
        // outcome is carried by which signal fires.
        if (lhs == Integer.MIN_VALUE || rhs == Integer.MIN_VALUE || condition == null) {
            return;
        }

        if (condition.equalsIgnoreCase("equal")) {
            if (lhs == rhs) {
                fireSignal("onThen", true);
            } else {
                fireSignal("onElse", true);
            }
        } else if (condition.equalsIgnoreCase("nequal")) {
            if (lhs != rhs) {
                fireSignal("onThen", true);
            } else {
                fireSignal("onElse", true);
            }
        } else if (condition.equalsIgnoreCase("great")) {
            if (lhs > rhs) {
                fireSignal("onThen", true);
            } else {
                fireSignal("onElse", true);
            }
        } else if (condition.equalsIgnoreCase("gequal")) {
            if (lhs >= rhs) {
                fireSignal("onThen", true);
            } else {
                fireSignal("onElse", true);
            }
        } else if (condition.equalsIgnoreCase("less")) {
            if (lhs < rhs) {
                fireSignal("onThen", true);
            } else {
                fireSignal("onElse", true);
            }
        } else if (condition.equalsIgnoreCase("lequal") && lhs <= rhs) {
            fireSignal("onThen", true);
        } else {
            // unknown condition or "lequal" not met
            fireSignal("onElse", true);
        }

        // Same reset as after the "evaluate" message, so each evaluation starts again from the
        // "args" values.
        try {
            lhs = (int) Float.parseFloat(getComponent().optJSONObject("args").optString("lhs"));
        } catch (Exception e) {
            lhs = Integer.MIN_VALUE;
        }

        try {
            rhs = (int) Float.parseFloat(getComponent().optJSONObject("args").optString("rhs"));
        } catch (Exception e) {
            rhs = Integer.MIN_VALUE;
        }
    }
}
