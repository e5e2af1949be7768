package com.ge.med.terra.jami.remote;

/**
 * A render command: an id and its arguments.
 */
public class RmCommand {

  private byte commandId;

  private Object[] args;

  private boolean sync;

  public RmCommand(byte commandId, Object[] args) {
    this(commandId, args, false);
  }

  /**
   * @param sync true when the caller waits for the answer of the command
   */
  public RmCommand(byte commandId, Object[] args, boolean sync) {
    this.commandId = commandId;
    this.args = args;
    this.sync = sync;
  }

  public byte getCommandId() {
    return commandId;
  }

  public Object[] getArgs() {
    return args;
  }
}
