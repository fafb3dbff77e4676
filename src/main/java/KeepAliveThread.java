/**
 * Sleeps one second at a time in an endless loop and never exits.
 */
class KeepAliveThread extends Thread {

    KeepAliveThread(Destructor game) {
    }

    public void run() {
      while(true){
        try {
        while(true){
          // Any exception from sleep, including an interrupt, is swallowed, so the loop continues.
          try{
            Thread.sleep(1000);
          }catch(Exception e){}
        }
      } catch(Exception e){}
    }
  }
}
