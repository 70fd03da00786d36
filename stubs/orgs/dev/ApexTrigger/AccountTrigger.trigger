trigger AccountTrigger on Account (before insert, before update) {
    AccountService.rate(Trigger.new);
}
