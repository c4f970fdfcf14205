NativeApp.bootstrapReady();
