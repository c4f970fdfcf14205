// Drops what an older version left cached for this origin, so the reload picks up the bundled shell.
export async function refreshShell() {
  if (navigator.serviceWorker) {
    const registrations = await navigator.serviceWorker.getRegistrations();
    await Promise.all(registrations.map(registration => registration.unregister()));
  }
  if (self.caches) {
    const names = await caches.keys();
    await Promise.all(names.map(name => caches.delete(name)));
  }
}
