// The web runtime of the native UI engine. NativeUIProjection injects it into the page, defines it
// once per document and starts one instance per configuration id. It sends the control messages
// on the nativeUIEngine channel and shows the captured images of the native view in the page.
globalThis.WebViewNativeUIEngineRuntime = (() => {
  const instances = new Map();
  // Made once per document: a new one makes the native side drop every token.
  const page = globalThis.crypto && crypto.randomUUID
    ? crypto.randomUUID().replace(/-/g, '')
    : Math.random().toString(36).slice(2) + Date.now().toString(36);
  const frame = () => new Promise((resolve) => requestAnimationFrame(() => resolve()));
  const rect = (element) => {
    const box = element.getBoundingClientRect();
    return { x: box.x, y: box.y, width: box.width, height: box.height };
  };

  class Instance {
    constructor(configuration) {
      this.configuration = configuration;
      this.id = configuration.id;
      this.sent = 0;
      this.replies = new Map();
      this.images = [];
      this.listeners = [];
      this.cleanups = [];
      this.revision = 0;
      this.captures = 0;
      this.destination = null;
      this.token = null; // the token whose images cover the native view
      this.ready = null; // the drag handoff's capture, kept under the native view
      this.precovered = null;
      this.queue = Promise.resolve();
      this.stopped = false;
    }

    send(request) {
      const key = `${this.id}:${page}:${++this.sent}`;
      return new Promise((resolve, reject) => {
        this.replies.set(key, { resolve, reject });
        nativeUIEngine.postMessage(JSON.stringify({ key, request }));
      });
    }

    target() {
      return document.querySelector(this.configuration.projectionSelector);
    }

    placement() {
      const target = this.configuration.placementHandoff && this.target();
      return target ? { placement: rect(target) } : {};
    }

    get dragHandoff() {
      return this.configuration.nativeDragHandoff && this.configuration.placementHandoff;
    }

    async start() {
      const { destination } = await this.send({ action: 'connect' });
      const listeners = this.configuration.receiveListeners;
      if (this.configuration.runtime === 'capacitor') {
        const plugin = globalThis.Capacitor.Plugins[this.configuration.plugin];
        const { native, web, none } = listeners.projection;
        for (const name of new Set([...listeners.update, ...native, ...web, ...none])) {
          Promise.resolve(plugin.addListener(name, (data) => this.event(name, data))).then((handle) => {
            if (this.stopped) handle.remove(); else this.listeners.push(handle);
          });
        }
      }
      if (this.configuration.values) this.values();
      if (this.configuration.nativeDragHandoff) {
        const track = () => this.track();
        addEventListener('scroll', track, { passive: true });
        addEventListener('resize', track);
        this.cleanups.push(() => removeEventListener('scroll', track), () => removeEventListener('resize', track));
        track();
      }
      const reset = () => this.send({ action: 'reset' }).catch(console.error);
      addEventListener('pagehide', reset);
      this.cleanups.push(() => removeEventListener('pagehide', reset));
      this.go(destination);
    }

    receive(key, value, error) {
      if (key === null) return this.notification(value);
      const reply = this.replies.get(key);
      if (!reply) return;
      this.replies.delete(key);
      if (error === null) reply.resolve(value); else reply.reject(new Error(error));
    }

    notification(value) {
      if (value.precovered) {
        this.precovered = value.precovered;
        this.token = value.precovered;
        this.ready = null;
      } else if (value.active === false && this.precovered) {
        const token = this.precovered;
        this.precovered = null;
        this.release(token).then(() => this.prepareDrag()).catch(console.error);
      }
    }

    event(name, data) {
      const listeners = this.configuration.receiveListeners;
      const match = listeners.match || {};
      if (!Object.keys(match).every((key) => data != null && data[key] === match[key])) return;
      const routes = ['native', 'web', 'none'].filter((route) => listeners.projection[route].includes(name));
      if (routes.length === 1) {
        this.send({ action: 'destination', destination: routes[0] })
          .then(() => this.go(routes[0])).catch(console.error);
      }
      if (listeners.update.includes(name)) {
        this.revision += 1;
        this.send({ action: 'change', captureOwner: this.id }).catch(console.error);
        if (this.configuration.values) this.values();
        const kept = this.ready;
        // A drag capture still in flight is taken again once it settles (prepareDrag).
        if (kept && kept !== 'pending') {
          this.ready = null;
          this.release(kept).then(() => this.prepareDrag()).catch(console.error);
        }
      }
    }

    async values() {
      const { values } = await this.send({ action: 'values' });
      const target = this.target();
      if (!target) return;
      for (const [name, binding] of Object.entries(this.configuration.values)) {
        if (name in values) target.style.setProperty(binding.property || name, String(values[name]));
      }
    }

    track() {
      const target = this.target();
      if (!target) return;
      const scroller = document.scrollingElement || document.documentElement;
      this.send({
        action: 'track',
        viewportWidth: innerWidth,
        gesture: {
          viewport: rect(target),
          offsetX: scrollX,
          offsetY: scrollY,
          rangeX: Math.max(0, scroller.scrollWidth - innerWidth),
          rangeY: Math.max(0, scroller.scrollHeight - innerHeight),
        },
      }).catch(console.error);
    }

    // Destinations apply one after another; one that a newer one replaced is skipped.
    go(destination) {
      this.destination = destination;
      this.queue = this.queue
        .then(() => !this.stopped && this.destination === destination && this.apply(destination))
        .catch(console.error);
      return this.queue;
    }

    async apply(destination) {
      if (destination === 'web') {
        if (!this.token) await this.toWeb();
      } else if (destination === 'native') {
        if (this.token) await this.toNative();
        else await this.send({ action: 'visibility', visible: true });
        await this.prepareDrag();
      } else {
        await this.send({ action: 'visibility', visible: false });
        this.removeImages();
        this.discard(this.token, this.ready);
        this.token = null;
        this.ready = null;
      }
    }

    // A capture that is no longer wanted when its reply comes shows no images; its token is returned.
    async capture(request, wanted = () => true) {
      const reply = await this.send({
        action: 'prepare',
        ids: ['view'],
        viewportWidth: innerWidth,
        revision: this.revision,
        captureDelayMs: this.configuration.captureDelayMs,
        ...request,
      });
      if (!reply.token) return null;
      if (!wanted()) return reply.token;
      this.showImages(reply.parts);
      await Promise.all(this.images.map((image) => image.decode().catch(() => {})));
      await frame();
      await this.send({ action: 'prepared', token: reply.token });
      return reply.token;
    }

    async toWeb() {
      const kept = this.ready;
      this.ready = null;
      if (kept && kept !== 'pending') await this.release(kept);
      const token = await this.capture({});
      const parts = this.images.map((image) => ({ ids: image.ids, ...rect(image) }));
      const { shown } = token
        ? await this.send({ action: 'cover', token, parts, viewportWidth: innerWidth })
        : { shown: false };
      if (!shown) {
        if (this.configuration.failedFallback === 'native' && token) return this.release(token);
        this.discard(token);
        return this.removeImages();
      }
      this.token = token;
      if (this.configuration.captureMode === 'composited') await this.send({ action: 'painted', token });
    }

    async toNative() {
      const token = this.token;
      const parts = this.images.map((image) => ({ ids: image.ids, ...rect(image) }));
      let shown = false;
      try {
        ({ shown } = await this.send({
          action: 'restore', token, parts, viewportWidth: innerWidth, ...this.placement(),
        }));
        if (shown) await this.send({ action: 'resume' });
      } catch (error) {
        shown = false;
      }
      if (!shown) {
        if (this.configuration.failedFallback === 'native') await this.release(token);
        return;
      }
      this.removeImages();
      if (this.configuration.captureMode === 'composited') await this.send({ action: 'restored', token });
      await this.release(token);
    }

    // Releases the token and removes the images; a drag-covered token asks for its placement.
    async release(token) {
      const reply = await this.send({ action: 'release', token, ...this.placement() });
      if (reply.requiresPlacement) await this.send({ action: 'release', token, placement: rect(this.target()) });
      if (this.token === token) this.token = null;
      this.removeImages();
    }

    async prepareDrag() {
      if (!this.dragHandoff || this.destination !== 'native' || this.token || this.ready || this.stopped) return;
      this.ready = 'pending';
      const revision = this.revision;
      const token = await this.capture({ captureID: `${this.id}-${++this.captures}`, captureOwner: this.id },
        () => this.ready === 'pending').catch(() => null);
      // Something else took the capture's place while it was in flight (toWeb, none, hide); a precover
      // may have taken this very token.
      if (this.ready !== 'pending') {
        if (token !== this.token) this.discard(token);
        return;
      }
      if (revision === this.revision) {
        this.ready = token;
        return;
      }
      // An update landed while the capture was in flight: release it and take a new one.
      this.ready = null;
      if (token) await this.release(token);
      await this.prepareDrag();
    }

    showImages(parts) {
      this.removeImages();
      const target = this.target();
      if (!target) return;
      if (getComputedStyle(target).position === 'static') target.style.position = 'relative';
      const origin = rect(target);
      for (const part of parts) {
        const image = document.createElement('img');
        image.src = part.url;
        image.ids = part.ids;
        Object.assign(image.style, {
          position: 'absolute',
          left: `${part.x - origin.x}px`,
          top: `${part.y - origin.y}px`,
          width: `${part.width}px`,
          height: `${part.height}px`,
          pointerEvents: 'none',
        });
        target.appendChild(image);
        this.images.push(image);
      }
    }

    // Frees captures that nothing shows any more. They hide no native view, so no placement goes with them.
    discard(...tokens) {
      for (const token of tokens) {
        if (token && token !== 'pending') this.send({ action: 'release', token }).catch(console.error);
      }
    }

    removeImages() {
      for (const image of this.images) image.remove();
      this.images = [];
    }

    contact(token) {
      if (this.token !== token) return false;
      this.precovered = null;
      this.release(token).then(() => this.prepareDrag()).catch(console.error);
      return true;
    }

    hide() {
      this.removeImages();
      this.discard(this.token, this.ready);
      this.token = null;
      this.ready = null;
      this.precovered = null;
      return true;
    }

    stop() {
      this.stopped = true;
      for (const handle of this.listeners) handle.remove();
      for (const cleanup of this.cleanups) cleanup();
      this.removeImages();
      instances.delete(this.id);
    }
  }

  return {
    start(configuration) {
      if (instances.has(configuration.id)) return instances.get(configuration.id).started;
      const instance = new Instance(configuration);
      instances.set(configuration.id, instance);
      instance.started = instance.start();
      return instance.started;
    },
    receive(id, key, value, error) {
      instances.get(id)?.receive(key, value, error);
    },
    notify(id, name, data) {
      instances.get(id)?.event(name, data);
    },
    contact(id, token) {
      return instances.get(id)?.contact(token) ?? false;
    },
    hide(id) {
      return instances.get(id)?.hide() ?? false;
    },
    show(id) {
      const instance = instances.get(id);
      if (!instance) return;
      instance.send({ action: 'connect' }).then(({ destination }) => instance.go(destination)).catch(console.error);
    },
    stop(id) {
      instances.get(id)?.stop();
    },
  };
})();
